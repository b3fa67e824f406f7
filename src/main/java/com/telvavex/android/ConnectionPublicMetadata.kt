/*
 * Reduces a one-peer WireGuard config to a shareable summary: the peer endpoint, a sorted route
 * list and the number of excluded apps. fromSaved parses saved config text first.
 */
package com.telvavex.android

import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import com.wireguard.config.InetNetwork
import com.wireguard.config.ParseException
import java.io.BufferedReader
import java.io.IOException
import java.io.StringReader

data class ConnectionPublicMetadata(
    val endpoint: String,
    val routes: String,
    val excludedApps: Int,
) {
    companion object {
        @Throws(ParseException::class)
        fun from(config: Config): ConnectionPublicMetadata {
            // Zero or several peers throw IllegalArgumentException, which is not listed in
            // @Throws.
            require(config.peers.size == 1)
            // A peer without an endpoint is shown as "not configured".
            val endpoint = config.peers.single().endpoint.orElse(null)?.toString() ?: "not configured"
            val routes =
                config.peers.single().allowedIps.map {
                    if (it == InetNetwork.parse("::/0")) "::/0" else it.toString()
                }.sorted().joinToString(", ")
            return ConnectionPublicMetadata(
                endpoint = endpoint,
                routes = routes,
                excludedApps = config.`interface`.excludedApplications.size,
            )
        }

        @Throws(BadConfigException::class, ParseException::class, IOException::class)
        fun fromSaved(saved: String): ConnectionPublicMetadata =
            from(Config.parse(BufferedReader(StringReader(saved))))
    }
}
