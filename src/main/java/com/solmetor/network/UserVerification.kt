/*
 * Pairs a user name with a password for user verification.
 */
package com.solmetor.network

data class UserVerification(
    val user_name: String,
    val password: String
)
