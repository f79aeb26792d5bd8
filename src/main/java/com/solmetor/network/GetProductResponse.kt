/*
 * Holds one product record with its owner, vendor, media, tag and permission data. Implementing
 * Serializable lets Java serialization write it, which also requires every non-null nested object
 * to be serializable.
 */
package com.solmetor.network

import java.io.Serializable

/**
 * Fields declared var, such as vendor, permissions and nickname, can change after construction;
 * the last six have defaults, so constructor calls may omit them.
 */
data class GetProductResponse(
    val active: Boolean,
    val created_at: Long,
    val creator: String,
    val details: String?,
    val image: String?,
    val image_url: String?,
    val name: String,
    val number: String,
    var optional_information: List<Map<String, String>>?,
    val owner: String,
    val owner_data: OwnerData?,
    val product_type: String,
    val synced_tags: Int,
    val updated_at: Int,
    val uuid: String,
    var vendor: String,
    val vendor_name: String,
    val general_list: List<General>?,
    val image_list: List<Image>?,
    val technical_info: List<TechnicalInfo>?,
    val vendor_url: String?,
    var permissions: List<String>?,

    var isBase64ImageType: Boolean = false,
    var nickname: String? = null,
    val deleted:          Boolean? = null,
    val external_id:      String? = null,
    val history: List<Any>? = null,
    val tag_scan_history: List<TagEventData>? = null

): Serializable
