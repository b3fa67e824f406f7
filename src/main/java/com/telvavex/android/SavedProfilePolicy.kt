/*
 * Both checks return nothing and change nothing. On failure they throw IllegalStateException, and
 * any parsing or key error is caught and reported with the same message.
 */
package com.telvavex.android

import com.wireguard.config.Config
import com.wireguard.config.InetNetwork
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.io.BufferedReader
import java.io.StringReader

/** Validates the saved key pair and VPN profile before they are used. */
object SavedProfilePolicy {
    fun validateKeyPair(privateKey: String, publicKey: String) {
        val verified = try {
            val privateKeyValue = Key.fromBase64(privateKey)
            val publicKeyValue = Key.fromBase64(publicKey)
            // Re-encoding each key must give back the exact stored text, so spellings that decode
            // but differ are refused. The public key must also be the one derived from the private
            // key.
            privateKeyValue.toBase64() == privateKey &&
                publicKeyValue.toBase64() == publicKey &&
                KeyPair(privateKeyValue).publicKey == publicKeyValue
        } catch (e: Exception) {
            false
        }
        check(verified) {
            "Saved device identity is inconsistent. It was preserved; contact support before resetting it."
        }
    }

    fun validateConfiguration(configuration: String, publicKey: String) {
        // Text longer than 16 × 1024 = 16384 characters is refused before any parsing.
        if (configuration.length > 16 * 1024) {
            error("Saved VPN profile does not match this phone's protected identity or " +
                "full-tunnel routes. It was preserved; contact support.")
        }
        val valid = try {
            val config = Config.parse(BufferedReader(StringReader(configuration)))
            config.`interface`.keyPair.publicKey.toBase64() == publicKey &&
                config.peers.size == 1 &&
                config.peers.single().allowedIps == setOf(
                    InetNetwork.parse("0.0.0.0/0"), InetNetwork.parse("::/0"),
                ) &&
                config.`interface`.includedApplications.isEmpty()
        } catch (e: Exception) {
            false
        }
        check(valid) {
            "Saved VPN profile does not match this phone's protected identity or full-tunnel " +
                "routes. It was preserved; contact support."
        }
    }
}
