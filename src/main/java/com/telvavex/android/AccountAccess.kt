/*
 * Holds one immutable snapshot of a customer's entitlement, tunnel readiness, devices and server
 * statuses.
 */
package com.telvavex.android

internal data class AccountAccess(
    val entitlement: CustomerEntitlement?,
    val hasActiveEntitlement: Boolean,
    val tunnelReady: Boolean,
    val devices: List<CustomerDevice>?,
    val servers: List<CustomerServerStatus>?,
)
