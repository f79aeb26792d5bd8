/*
 * Image record of four strings where only ProductProgram may be null.
 */
package com.solmetor.brand.seco.model

data class Image(
    val Changed_Date: String,
    val ImageType: String,
    val Lo_res: String,
    val ProductProgram: String?
)
