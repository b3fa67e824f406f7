package com.telvavex.android

/**
 * One reading of the tunnel. A negative start time means the start is unknown, and a handshake
 * time of 0 means no handshake has completed.
 */
data class TunnelHealthSample(
    val interfaceUp: Boolean,
    val evaluatedAtElapsedMillis: Long,
    val tunnelStartedElapsedMillis: Long = -1,
    val peerExists: Boolean = false,
    val latestHandshakeEpochMillis: Long = 0,
)
