/*
 * Wraps one tag_id string in a single-field data class.
 */
package com.solmetor.network

data class GetTagHistoryRequest(
    val tag_id: String
)
