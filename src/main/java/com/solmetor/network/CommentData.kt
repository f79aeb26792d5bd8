/*
 * Wraps a single comment string, which is allowed to be null.
 */
package com.solmetor.network

data class CommentData(val comment: String?)
