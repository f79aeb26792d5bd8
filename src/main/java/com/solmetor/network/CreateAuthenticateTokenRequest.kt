/*
 * Holds a user name and password together, both non-null strings.
 */
package com.solmetor.network

data class CreateAuthenticateTokenRequest(val user_name: String, val password: String)
