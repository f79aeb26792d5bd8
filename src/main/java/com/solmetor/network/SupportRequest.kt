/*
 * Holds the fields for a new support request tied to a tag and product; phone, city, company and
 * vendor name may be null.
 */
package com.solmetor.network

data class SupportRequest(
	val images: List<String>,
	val description: String,
	val tag_id: String,
	val target_email: String,
	val phone: String?,
	val city: String?,
	val company_name: String?,
	val country: String,
	val vendor_name: String?,
	val product: String,
)
