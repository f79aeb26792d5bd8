package com.solmetor.brand.seco.model

import com.google.gson.annotations.SerializedName

/**
 * country is an ISO code; jobTitle is a key into the job title list.
 */
data class UserProfileResponse(
    @SerializedName("first_name") val firstName: String,
    @SerializedName("last_name") val lastName: String,
    val email: String,
    val country: String,
    val language: String,
    @SerializedName("job_title") val jobTitle: String?
)
