/*
 * Immutable user registration data with account, personal and company fields.
 */
package com.solmetor.network

/**
 * Only job_title and language may be null.
 */
data class CreateUserRequest(
    val user_name : String,
    val email : String,
    val password : String,
    val first_name : String,
    val last_name : String,
    val company_name : String,
    val company_address : String,
    val company_zip : String,
    val job_title : String?,
    val country :  String,
    val language : String?
)
