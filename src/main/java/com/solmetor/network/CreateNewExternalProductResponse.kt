/*
 * Immutable holder for an external product record with nested OwnerData.
 */
package com.solmetor.network

/**
 * Only nickname may be null; created_at is a Long but updated_at is an Int.
 */
data class CreateNewExternalProductResponse(
    val active: Boolean,
    val created_at: Long,
    val creator: String,
    val external_id: String,
    val owner: String,
    val owner_data: OwnerData,
    val product_type: String,
    val synced_tags: Int,
    val updated_at: Int,
    val uuid: String,
    val vendor: String,
    val nickname: String?
)
