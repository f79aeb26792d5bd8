/*
 * Wraps a list of job title strings under the property job_title.
 */
package com.solmetor.network

data class JobTitles(
    val job_title: List<String>
)
