/*
 * Names an owner by name, type and uuid strings, and it is Serializable.
 */
package com.solmetor.network

import java.io.Serializable

data class OwnerData(
    val name: String,
    val type: String,
    val uuid: String
) : Serializable
