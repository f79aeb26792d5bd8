/*
 * Holds one technical property: its name, description and value, plus a unit of any type.
 */
package com.solmetor.network

import java.io.Serializable

data class TechnicalInfo(
    val Description: String,
    val Name: String,
    val Unit: Any,
    val Value: String
) : Serializable
