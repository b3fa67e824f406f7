/*
 * Finds the server-side device that matches a key, and builds its provisioning path only from a
 * canonical UUID.
 */
package com.telvavex.android

import java.util.UUID

object DeviceResumePolicy {
    /**
     * Gives null when no active device matches the key or when more than one does.
     */
    fun activeDeviceId(devices: List<CustomerDevice>, publicKey: String): String? =
        devices.filter { it.wireGuardPublicKey == publicKey && it.status == "active" }
            .singleOrNull()?.id

    fun provisionPath(deviceId: String): String {
        val valid = try {
            // The round trip rejects forms that fromString accepts but does not print back
            // unchanged, so only the canonical form reaches the URL path.
            UUID.fromString(deviceId).toString().equals(deviceId, ignoreCase = true)
        } catch (e: IllegalArgumentException) {
            false
        }
        if (!valid) throw IllegalStateException("The service returned an invalid device identifier.")
        return "/api/v1/account/devices/$deviceId/provision"
    }
}
