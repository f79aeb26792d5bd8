/*
 * Wraps a list of DeletedProduct results with a count and untyped, nullable next and previous
 * values.
 */
package com.solmetor.network

data class DeletedProductsList(
    val count: Int,
    val next: Any?,
    val previous: Any?,
    val results: List<DeletedProduct>
)
