/*
 * Carries uid, token and new password together to confirm a password reset.
 */
package com.solmetor.network

data class PasswordResetConfirmRequest(
    val uid: String,
    val token: String,
    val new_password: String
)
