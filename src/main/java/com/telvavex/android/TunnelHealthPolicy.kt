package com.telvavex.android

object TunnelHealthPolicy {
    /** WireGuard renews a session's handshake within 180 seconds while traffic flows. */
    const val RECENT_HANDSHAKE_MILLIS = 180_000L
    /** How long after the start a missing first handshake still counts as waiting. */
    const val FIRST_HANDSHAKE_MILLIS = 15_000L
    /** A reading older than this no longer describes the tunnel. */
    const val STALE_SAMPLE_MILLIS = 10_000L

    fun evaluate(sample: TunnelHealthSample, currentElapsedMillis: Long, currentEpochMillis: Long): TunnelHealth =
        when {
            !sample.interfaceUp -> TunnelHealth.DOWN
            !sample.peerExists || currentElapsedMillis - sample.evaluatedAtElapsedMillis > STALE_SAMPLE_MILLIS ->
                TunnelHealth.UNKNOWN
            sample.latestHandshakeEpochMillis > 0 ->
                if (currentEpochMillis - sample.latestHandshakeEpochMillis <= RECENT_HANDSHAKE_MILLIS) {
                    TunnelHealth.RECENT_HANDSHAKE
                } else {
                    TunnelHealth.STALLED
                }
            sample.tunnelStartedElapsedMillis >= 0 &&
                currentElapsedMillis - sample.tunnelStartedElapsedMillis < FIRST_HANDSHAKE_MILLIS -> TunnelHealth.WAITING
            else -> TunnelHealth.STALLED
        }
}
