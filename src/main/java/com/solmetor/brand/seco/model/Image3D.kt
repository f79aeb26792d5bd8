package com.solmetor.brand.seco.model

/**
 * Same shape as Image2DMetric; ProductProgram is the only nullable field.
 */
data class Image3D(
    val Changed_Date: String,    // Data de alteração
    val ImageType: String,       // Tipo de imagem
    val Lo_res: String,          // Imagem em baixa resolução
    val ProductProgram: String? // Programa do produto
)
