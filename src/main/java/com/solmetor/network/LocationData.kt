/*
 * Holds latitude and longitude as mutable doubles, and it is java.io.Serializable.
 */
package com.solmetor.network

import java.io.Serializable

data class LocationData(
    var lat: Double,
    var lng: Double
) : Serializable
