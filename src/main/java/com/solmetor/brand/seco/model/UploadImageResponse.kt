/*
 * Holds the uuid the server returns for an uploaded image.
 */
package com.solmetor.brand.seco.model

data class UploadImageResponse(
    val uuid: String
)
