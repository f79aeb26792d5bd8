/*
 * Holds one product instance, identified by uuid and tag_id, with its deletion state and audit
 * fields and optional nested product details in product_data.
 */
package com.solmetor.network

data class ProductInstance(
    val uuid: String?,
    val tag_id: String?,
    val deleted: Boolean,
    val product: String?,
    val deleted_at: Long?,
    val deleted_by: String?,
    val comment: String?,
    val product_data: GetProductResponse? // 🔹 Detalhes do produto
)
