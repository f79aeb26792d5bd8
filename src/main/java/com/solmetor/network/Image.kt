/*
 * Pairs Type and Value strings, and java.io.Serializable lets Java serialization write it.
 */
package com.solmetor.network

import java.io.Serializable

data class Image(
    val Type: String,
    val Value: String
) : Serializable
