package com.solmetor.network

/**
 * Restores several tag IDs in one request; comment defaults to null when omitted.
 */
data class RestoreProductInstanceRequest(
    val tag_ids: List<String>,        // IDs das tags a restaurar
    val comment: String? = null        // Comentário opcional
)
