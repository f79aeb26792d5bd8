/*
 * Holds the decoded token fields as a data class; grants may be null.
 */
package com.solmetor.util

data class JWTDecodeResponse (val uuid: String, val vendor_key: String, val grants: Grants?, val exp: Int, val username: String)
