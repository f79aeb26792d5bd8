/*
 * Wraps one page of groups: a count, untyped next and previous values, and the results.
 */
package com.solmetor.network

import com.solmetor.brand.seco.model.CreateCustomerResponse

data class UserGroupsListResponse (
    val count: Int,
    val next: Any?,
    val previous: Any?,
    val results: List<CreateCustomerResponse>

)
