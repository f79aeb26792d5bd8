/*
 * Wraps a list of Permission entries under a single subscription_permissions field.
 */
package com.solmetor.network

data class PermissionList(
    val subscription_permissions: List<Permission>
)
