package com.telvavex.android

object LocationTapPolicy {
    /** Decides what a tap on a location row should do, given the current connection state. */
    fun decide(
        online: Boolean,
        tappedCode: String,
        assignedCode: String?,
        signedIn: Boolean,
        busy: Boolean,
        tunnelUp: Boolean,
        healthy: Boolean,
    ): LocationTap = when {
        // Branch order sets priority: a tap that is offline, busy and signed out reports
        // UNAVAILABLE.
        !online -> LocationTap.UNAVAILABLE
        busy -> LocationTap.BUSY
        !signedIn -> LocationTap.SIGN_IN
        tunnelUp && tappedCode == assignedCode -> // A tap on the assigned row recovers an unhealthy tunnel.
            if (healthy) LocationTap.ALREADY_CONNECTED else LocationTap.RECOVER
        // A null assignedCode never matches the tapped code, so it also lands here.
        tunnelUp -> LocationTap.SWITCH
        else -> LocationTap.CONNECT
    }
}
