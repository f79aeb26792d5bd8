/*
 * Wraps a single non-null list of user strings in one object.
 */
package com.solmetor.network

data class GroupUsersData(
    val users: List<String>
)
