/*
 * Pairs an external identifier with a vendor string, both non-null.
 */
package com.solmetor.network

data class CreateNewExternalProductRequest(val external_id: String,
        val vendor: String)
