/*
 * Holds a list of email strings as one immutable value.
 */
package com.solmetor.network

data class AddNewGroupUsers (
        val emails : List<String>
)
