/*
 * States of tunnel health; TransportPolicy treats STALLED as the trigger for an automatic relay.
 */
package com.telvavex.android

enum class TunnelHealth {
    DOWN, WAITING, RECENT_HANDSHAKE, STALLED, UNKNOWN
}
