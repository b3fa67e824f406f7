package com.telvavex.android

/**
 * udpPorts lists every port this gateway accepts; byEndpoint matches only these ports.
 */
data class ApprovedGateway(
    val code: String,
    val region: String,
    val address: String,
    val udpPorts: Set<Int>,
    /** The pinned relay for this gateway, or null when it has none. */
    val relay: PinnedHost?,
)
