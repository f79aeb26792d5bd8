/*
 * Wraps a single non-null Int count as an immutable data-class value.
 */
package com.solmetor.brand.seco.model

data class getProductDetailsSupportCountResponse(
    val count: Int
)
