/*
 * Carries a comment, a customer group, and the new and reported admin, all as non-null strings.
 */
package com.solmetor.network

data class ReportAdminLeftRequest(
    val comment: String,
    val customer_group: String,
    val new_admin: String,
    val reported_admin: String
)
