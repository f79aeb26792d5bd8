/*
 * Describes one user: identity, language, active flag, group join date, roles, name and optional
 * permissions.
 */
package com.solmetor.network

data class UserData(
    val username: String,
    val email: String,
    val uuid: String,
    val language: String,
    val is_active: Boolean,
    val date_joined_group: String,
    val roles: List<RoleData>,
    val first_name: String,
    val last_name: String,
    val permissions: List<String>?
)
