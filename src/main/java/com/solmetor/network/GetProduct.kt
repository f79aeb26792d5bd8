/*
 * Wraps a list of GetProductResponse results with a count and untyped, nullable next and previous
 * values.
 */
package com.solmetor.network

data class GetProduct(
    val count: Int,
    val next: Any?,
    val previous: Any?,
    val results: List<GetProductResponse>
)
