/*
 * Immutable record of one server's code, region and availability, all held as plain strings.
 */
package com.telvavex.android

data class CustomerServerStatus(
    val code: String,
    val region: String,
    val availability: String,
)
