/*
 * Pairs a comment with a customer group, both as required, non-null strings.
 */
package com.solmetor.network

data class RequestAdminRights(
    val comment: String,
    val customer_group: String
)
