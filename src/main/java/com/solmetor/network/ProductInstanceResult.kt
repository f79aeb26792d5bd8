/*
 * Wraps a list of ProductInstance entries under a single results field.
 */
package com.solmetor.network

data class ProductInstanceResult(
    val results: List<ProductInstance>
)
