/*
 * Deleted product record embedding GetProductResponse data and its deleted instances.
 */
package com.solmetor.network

/**
 * Only creator_fullname may be null.
 */
data class DeletedProduct(
    val uuid: String,
    val comment: String,
    val created_at: Long,
    val creator_fullname: String?,
    val product_data: GetProductResponse,
    val product_instances: List<DeletedProductInstance>
)
