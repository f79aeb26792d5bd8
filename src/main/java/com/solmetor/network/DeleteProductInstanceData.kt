/*
 * Pairs a product instance tag_id with an optional comment.
 */
package com.solmetor.network

data class DeleteProductInstanceData( val tag_id: String, val comment: String?)
