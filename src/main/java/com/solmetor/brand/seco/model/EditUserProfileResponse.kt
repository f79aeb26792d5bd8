/*
 * Reads the first_name and last_name fields returned after a profile edit.
 */
package com.solmetor.brand.seco.model

import com.google.gson.annotations.SerializedName

data class EditUserProfileResponse(
    @SerializedName("first_name") val firstName: String,
    @SerializedName("last_name") val lastName: String
)
