/*
 * Bundles the SearchTerm, NaftaSearch, UnitType and ProductMarket values, each a required,
 * non-null string.
 */
package com.solmetor.network

data class SearchRequest(
    val SearchTerm: String,
    val NaftaSearch: String,
    val UnitType: String,
    val ProductMarket: String
)
