/*
 * Product creation data; only name and number must be non-null.
 */
package com.solmetor.network

data class  CreateNewProductRequest(
    val image: String?,
    val name: String,
    val number: String,
    val details: String?,
    val optional_information: List<Map<String, String>>?
)
