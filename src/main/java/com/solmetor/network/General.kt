/*
 * Implements java.io.Serializable so instances can go through Java object serialization; all three
 * string fields may be null.
 */
package com.solmetor.network

import java.io.Serializable

data class General(
    val DesignationAnsi: String?,
    val Grade: String?,
    val Weight: String?
): Serializable
