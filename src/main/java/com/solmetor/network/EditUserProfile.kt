/*
 * Carries edited user profile fields; only job_title may be null, and the other fields are
 * required strings.
 */
package com.solmetor.network

data class EditUserProfile(
    val first_name: String,
    val last_name: String,
    val email: String,
    val country: String,
    val language: String,
    val job_title: String?
)
