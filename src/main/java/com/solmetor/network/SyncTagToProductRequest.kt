/*
 * Pairs a tag id with a product value; both are required.
 */
package com.solmetor.network

data class SyncTagToProductRequest(
	val tag_id: String,
	val product: String
)
