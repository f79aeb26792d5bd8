package com.solmetor.brand.seco.model

/**
 * The JWT that the db-adapter and file server take as Authorization.
 */
data class TokenResponse(
    val token: String?
)
