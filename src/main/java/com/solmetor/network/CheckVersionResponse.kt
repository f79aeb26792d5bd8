/*
 * Carries two boolean update flags alongside two non-null version strings.
 */
package com.solmetor.network

data class CheckVersionResponse(
        val update_recommended: Boolean,
        val android_recommended: String,
        val update_required: Boolean,
        val android_minimum: String
)
