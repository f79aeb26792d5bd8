/*
 * Pairs a tag id with an optional comment, which may be null.
 */
package com.solmetor.network

data class UnsyncTag(
    val tag_id: String,
    val comment: String?
)
