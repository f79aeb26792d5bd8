package com.solmetor.network

// --- Retorno do Role ---
data class RoleData(
    val uuid: String,
    val name: String,
    val description: String
)
