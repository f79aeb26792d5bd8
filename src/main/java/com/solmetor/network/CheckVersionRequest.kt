/*
 * Wraps one non-null version string as an immutable value.
 */
package com.solmetor.network

data class CheckVersionRequest (val version: String)
