/*
 * Immutable product record with sixteen properties, including nested OwnerData and a list of
 * string-to-string maps for optional information.
 */
package com.solmetor.brand.seco.model

/**
 * No property is nullable, and equals, hashCode, copy and toString cover all sixteen.
 */
data class CreateNewProductResponse(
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
