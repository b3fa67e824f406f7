package com.telvavex.android

/** Picks the service's public port, falling back to the listener port, and checks that it is a valid port. */
object ProvisioningPortPolicy {
    fun select(publicPort: Any?, listenerPort: Any?): Int {
        // A non-null but invalid publicPort throws; listenerPort is not tried then.
        val preferred = publicPort ?: listenerPort
        val value = when (preferred) {
            is Int -> preferred.toLong()
            is Long -> preferred
            else -> throw IllegalArgumentException("The service returned an invalid VPN port.")
        }
        // Checked as Long so 4294967376 cannot wrap to port 80 in toInt.
        if (value !in 1L..65535L) {
            throw IllegalArgumentException("The service returned an invalid VPN port.")
        }
        return value.toInt()
    }
}
