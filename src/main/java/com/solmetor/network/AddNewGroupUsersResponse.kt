/*
 * Pairs one email with a success flag and optional, nullable error text.
 */
package com.solmetor.network

data class AddNewGroupUsersResponse(val email : String,
                                    val success : Boolean,
                                    val errors : String?)
