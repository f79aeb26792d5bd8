/*
 * Holds one batch of products: a count, untyped next and previous values, and the results list.
 */
package com.solmetor.network

data class Products(
    val count: Int,
    val next: Any?,
    val previous: Any?,
    val results: List<GetProductResponse>
)
