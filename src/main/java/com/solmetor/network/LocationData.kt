package com.solmetor.network

/**
 * Mutable so a coordinate pair can be updated in place.
 */
data class LocationData(
    var lat: Double,
    var lng: Double
)
