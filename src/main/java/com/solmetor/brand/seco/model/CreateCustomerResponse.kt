/*
 * Holds the reply to a customer-creation request: identifiers, company and address fields,
 * timestamps kept as strings, and nullable member and owner data.
 */
package com.solmetor.brand.seco.model

import com.solmetor.network.UserData

data class CreateCustomerResponse (
    val uuid: String,
    val name: String,
    val description: String,
    val company: String,
    val company_name: String,
    val post_code: String,
    val country: String,
    val created_at: String,
    val updated_at: String,
    val customer_addresses: List<String>,
    val `private`: Boolean,
    val active: Boolean,
    val city: String,
    val members: List<UserData>?,
    val owner: UserData?
)
