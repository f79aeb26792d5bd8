/*
 * Models one page of support request details, with a total count and untyped next and previous
 * values.
 */
package com.solmetor.network

data class SupportGetSupportHistory(val count: Int, val next: Any?, val previous: Any?, val results: List<SupportRequestDetail>)
