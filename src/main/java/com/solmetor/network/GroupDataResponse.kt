/*
 * Holds one group's details and its people as UserData, where only customer_addresses, members and
 * owner may be null.
 */
package com.solmetor.network

data class GroupDataResponse(
    val uuid: String,
    val name: String,
    val description: String,
    val company: String,
    val company_name: String,
    val post_code: String,
    val city: String,
    val created_at: String,
    val updated_at: String,
    val customer_addresses: List<String>?,
    val members: List<UserData>?,
    val owner: UserData?,
)
