package com.solmetor.network

// Modelo para sincronizar tag ao produto (re-sync)
data class ReSyncTagToProductRequest(
    val tag_id: String,
    val product: String,
    val comment: String
)
