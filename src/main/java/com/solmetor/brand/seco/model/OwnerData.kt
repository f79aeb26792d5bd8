/*
 * Holds an owner's optional name, with a required type and uuid.
 */
package com.solmetor.brand.seco.model

/**
 * As a data class, equality compares name, type and uuid.
 */
data class OwnerData(
    val name: String?,
    val type: String,
    val uuid: String
)
