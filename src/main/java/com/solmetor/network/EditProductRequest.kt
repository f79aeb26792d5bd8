/*
 * Carries edited product data; image, details and the list of string maps may be null.
 */
package com.solmetor.network

data class EditProductRequest(
    val image: String?,
    val name: String,
    val number: String,
    val details: String?,
    val optional_information : List<Map<String, String>>?
)
