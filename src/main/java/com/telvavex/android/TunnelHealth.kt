package com.telvavex.android

/**
 * effectiveHealth and automaticRelayDue act only on DOWN and STALLED.
 */
internal enum class TunnelHealth {
    DOWN, WAITING, RECENT_HANDSHAKE, STALLED, UNKNOWN
}
