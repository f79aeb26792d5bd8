/*
 * Immutable record of one deletion entry, with a boolean flag, an integer time field and several
 * string fields.
 */
package com.solmetor.network

data class DeletedProductInstance(
    val comment: String,
    val deleted: Boolean,
    val deleted_at: Int,
    val deleted_by: String,
    val product: String,
    val tag_id: String,
    val uuid: String
)
