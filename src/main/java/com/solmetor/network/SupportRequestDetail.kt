/*
 * Holds one stored support request with its product data embedded; only status is a var, so it can
 * change in place and may be null.
 */
package com.solmetor.network

data class SupportRequestDetail(
	val uuid: String,
	val product_instance: String,
	val user_name: String?,
	val country: String?,
	val city: String?,
	val phone: String?,
	val company_name: String?,
	val description: String,
	val target_email: String,
	val timestamp: String,
	var status: Int?,
	val images: List<String>,
	val creator: String?,
	val product_data: GetProductResponse
)
