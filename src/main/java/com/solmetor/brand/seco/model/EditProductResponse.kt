/*
 * Holds the same sixteen properties, names and types as CreateNewProductResponse.
 */
package com.solmetor.brand.seco.model

/**
 * As a separate class, it can't be passed where CreateNewProductResponse is expected.
 */
data class EditProductResponse(
    val active: Boolean,
    val created_at: Int,
    val creator: String,
    val details: String,
    val image: String,
    val image_url: String,
    val name: String,
    val number: String,
    val optional_information: List<Map<String, String>>,
    val owner: String,
    val owner_data: OwnerData,
    val product_type: String,
    val synced_tags: Int,
    val updated_at: Int,
    val uuid: String,
    val vendor: String
)
