package com.telvavex.android

object BackgroundTunnelPolicy {
    /** Text for the persistent tunnel notification, by tunnel health. */
    fun notificationText(health: TunnelHealth): String = when (health) {
        // Only RECENT_HANDSHAKE says the VPN is running; every other state says protection is
        // unverified or unknown.
        TunnelHealth.RECENT_HANDSHAKE -> "Gateway handshake recent · VPN running in background"
        TunnelHealth.WAITING -> "Waiting for gateway · protection not yet verified"
        TunnelHealth.STALLED -> "No recent handshake · open 49 to check"
        TunnelHealth.UNKNOWN -> "Connection status unknown · open 49 to check"
        TunnelHealth.DOWN -> "Starting connection · protection not yet verified"
    }

    /** The service keeps running while the tunnel is up or an operation is in progress. */
    fun keepServiceRunning(tunnelUp: Boolean, operationInProgress: Boolean): Boolean {
        // An operation in progress keeps the service alive even while the tunnel is down.
        return tunnelUp || operationInProgress
    }
}
