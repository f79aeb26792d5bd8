/*
 * Holds read and write permission flags, either of which may be null.
 */
package com.solmetor.util

data class Permissions(
    val read: Boolean?,
    val write: Boolean?
)
