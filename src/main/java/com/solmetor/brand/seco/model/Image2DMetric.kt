package com.solmetor.brand.seco.model

/**
 * Fields mirror Image3D exactly; only ProductProgram may be null, the rest are required.
 */
data class Image2DMetric(
    val Changed_Date: String,    // Data de alteração
    val ImageType: String,       // Tipo de imagem
    val Lo_res: String,          // Imagem em baixa resolução
    val ProductProgram: String? // Programa do produto
)
