package com.solmetor

import com.solmetor.network.GetProductResponse

/** A product as the server sends it, with the fields the tests vary. */
fun product(
    uuid: String, name: String = "Drill", number: String = "N-1", vendor: String = "Acme",
    productType: String = "idem", permissions: List<String>? = null
) = GetProductResponse(
    true, 0, "creator", null, null, null, name, number, null, "owner", null, productType,
    0, 0, uuid, vendor, vendor, null, null, null, null, permissions
)
