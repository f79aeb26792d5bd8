/*
 * Serializable tag record: uuid and product_uuid default to null, but number, though nullable,
 * must be passed.
 */
package com.solmetor.network

import java.io.Serializable

data class TagData (val tag_id: String, val uuid: String? = null, val product_uuid: String? = null, val number: String?) : Serializable
