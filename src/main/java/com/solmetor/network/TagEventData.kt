/*
 * Holds one event on a tagged item: action, time, place, creator and the tag data involved.
 */
package com.solmetor.network

import java.io.Serializable

/**
 * Java serialization fails at runtime unless LocationData and TagData are serializable too.
 */
data class TagEventData (
    val product_instance: String?,
    val action: String,
    val created_at: Long,
    val description: String?,
    val location: LocationData,
    val creator_fullname: String,
    val product_instance_data: TagData?,
    val other_product_instance_data: TagData?
) : Serializable
