/*
 * Has the same fields and nullability as Image but is a distinct type.
 */
package com.solmetor.brand.seco.model

data class Image2DImperial(
    val Changed_Date: String,
    val ImageType: String,
    val Lo_res: String,
    val ProductProgram: String?
)
