/*
 * Pairs one user string with one role string for a group.
 */
package com.solmetor.network

data class GroupRoleData(
    val user: String,
    val role: String
)
