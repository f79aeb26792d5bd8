package com.solmetor.brand.seco.model

/**
 * The reset token and user id that the confirmation sends back with the new password.
 */
data class PasswordResetResponse(
    val token: String?,
    val uid: String?
)
