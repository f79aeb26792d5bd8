/*
 * Gathers a name, description, two flags, location text and an address list.
 */
package com.solmetor.network

/**
 * The private field needs backticks because private is a Kotlin keyword.
 */
data class CreateCustomerGroup(
        val name: String,
        val description: String,
        val active: Boolean,
        val `private`: Boolean,
        val company_name: String,
        val post_code: String,
        val city: String,
        val country : String,
        val customer_addresses: List<String>
)
