/*
 * Pairs a company with a group name, both non-null strings.
 */
package com.solmetor.network

data class GroupExistance(
    val company: String,
    val name: String
)
