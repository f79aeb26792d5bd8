/*
 * Carries only the email address that a password reset is requested for.
 */
package com.solmetor.network

data class PasswordResetRequest(
    val email: String
)
