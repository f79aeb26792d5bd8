/*
 * Wraps a single nickname string, which is allowed to be null.
 */
package com.solmetor.network

data class AddNickNameRequest(val nickname: String?)
