package com.solmetor.brand.seco.model

/**
 * Whether two products fit together; null when the server can't tell.
 */
data class CompatibilityCheckResponse(
    val result: Boolean?
)
