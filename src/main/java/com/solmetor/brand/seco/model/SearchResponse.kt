/*
 * Holds one product record from a search result as an immutable value with no logic, and equality
 * and copying cover every constructor property.
 */
package com.solmetor.brand.seco.model

/**
 * Only the properties typed with ? may be null, and MinSalesQty is held as text, so callers must
 * parse it to get a number.
 */
data class SearchResponse(
    val Description: String?,
    val Designation: String,
    val DesignationAnsi: String,
    val EDPNo: String,
    val GDGDescription: String,
    val GlobalDiscountGroup: String,
    val Grade: String,
    val ID: String,
    val Image: Image?,
    val Image2DImperial: Image2DImperial?,
    val Image2DMetric: Image2DMetric?,
    val Image3D: Image3D?,
    val InventoryClassCode: String,
    val IsPhasedOut: Boolean,
    val IsSelection: Boolean,
    val ItemNumber: String,
    val MinSalesQty: String,
    val PriceBookCode: String,
    val Tm: String?,
    val Tooltype: String,
    val Vendor: String,
    val Vendor_key: String,
    val product_type: String,
    val vendor_uuid: String?,
    val uuid: String?,
    val nickname: String?,
    val owner_data: OwnerData?

)
