/*
 * Wraps one integer status, the same type as a request detail's status.
 */
package com.solmetor.network

data class SupportStatus(val status: Int)
