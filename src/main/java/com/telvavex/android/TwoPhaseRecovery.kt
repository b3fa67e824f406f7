package com.telvavex.android

object TwoPhaseRecovery {
    /**
     * Disconnects an existing tunnel, then connects. True when the connect ran; false when it
     * failed after the disconnect, which leaves the phone down until a second action. A failed
     * disconnect, or a failed connect with no tunnel before it, throws.
     */
    fun run(tunnelExists: Boolean, disconnect: () -> Unit, connect: () -> Unit): Boolean {
        if (!tunnelExists) {
            connect()
            return true
        }
        disconnect()
        return try {
            connect()
            true
        } catch (e: Exception) {
            false
        }
    }
}
