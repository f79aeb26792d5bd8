/*
 * Carries one tag scan: the tag id plus coordinates and time, all as strings.
 */
package com.solmetor.network

data class TagScanRequest(
    val tag_id: String,
    val lng: String,
    val lat: String,
    val time: String
)
