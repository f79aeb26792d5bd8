/*
 * Wraps one permission, given by its codename string, in a single object.
 */
package com.solmetor.network

data class Permission(
    val codename: String
)
