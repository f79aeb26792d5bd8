/*
 * Reads the auth_token field of a login reply into authToken.
 */
package com.solmetor.brand.seco.model

import com.google.gson.annotations.SerializedName

data class CreateAuthenticateTokenResponse(
    @SerializedName("auth_token") val authToken: String
)
