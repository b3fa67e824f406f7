/*
 * Checks WireGuard configuration text against a list of approved gateways before the app uses it.
 * validate requires that the gateway code resolves to a known gateway and that the config has
 * exactly one peer. That peer's endpoint must resolve to the same gateway, and the peer must route
 * both default ranges. approvedConfig and checkAssignment run validate first, then return the
 * parsed config or the relay from relayFor. relayForMethod separately matches the relay a
 * connection method wants against the gateway's pinned relay.
 */
package com.telvavex.android

import com.wireguard.config.Config
import com.wireguard.config.InetNetwork
import java.io.BufferedReader
import java.io.StringReader
import org.json.JSONObject

object CloudGatewayPolicy {
    fun validate(
        configuration: String,
        gatewayCode: String?,
        gateways: List<ApprovedGateway> = ApprovedGateways.all,
    ) {
        // The gateway code is resolved before any parsing, so an unrecognised server is reported
        // ahead of any config error.
        val gateway = ApprovedGateways.byCode(gatewayCode, gateways)
            ?: throw IllegalArgumentException(
                "This app does not recognise the assigned server. Please update the app.",
            )
        val config = Config.parse(BufferedReader(StringReader(configuration)))
        // This is checked before single(), so zero or several peers fail with this message rather
        // than with single()'s exception.
        require(config.peers.size == 1) { "Exactly one cloud gateway is required." }
        val peer = config.peers.single()
        // A peer without an endpoint passes null, and the endpoint must lead back to the gateway
        // found by code, not merely to some approved gateway.
        require(
            ApprovedGateways.byEndpoint(
                peer.endpoint.orElse(null)?.toString(),
                from = gateways,
            ) == gateway,
        ) {
            "The assigned server's address is unexpected."
        }
        // This is a set comparison, so the peer must list exactly these two networks; an extra
        // route, or only the IPv4 default, fails.
        require(
            peer.allowedIps == setOf(
                InetNetwork.parse("0.0.0.0/0"),
                InetNetwork.parse("::/0"),
            ),
        ) { "The cloud connection requires both default routes." }
        // Excluded-application lists pass; only an include-only list is rejected.
        require(config.`interface`.includedApplications.isEmpty()) {
            "Include-only application routing is not supported."
        }
    }

    fun approvedConfig(
        configuration: String,
        gatewayCode: String?,
        gateways: List<ApprovedGateway> = ApprovedGateways.all,
    ): Config {
        validate(configuration, gatewayCode, gateways)
        // validate returns nothing, so the accepted text is parsed again to produce the Config.
        return Config.parse(BufferedReader(StringReader(configuration)))
    }

    fun checkAssignment(
        configuration: String,
        gatewayCode: String?,
        serverRelayHost: String?,
        serverRelayAddress: String?,
        gateways: List<ApprovedGateway> = ApprovedGateways.all,
    ): PinnedHost? {
        // relayFor is reached only after the whole config has passed validation.
        validate(configuration, gatewayCode, gateways)
        return ApprovedGateways.relayFor(
            gatewayCode,
            serverRelayHost,
            serverRelayAddress,
            gateways,
        )
    }

    // The relay host that the selected method may use for this assignment:
    // null when the method does not use the relay; a missing relay pin or a
    // mismatch with the assigned relay stops the connection.
    @Throws(SafeApiException::class)
    fun relayForMethod(
        useRelay: Boolean,
        assignedRelay: PinnedHost?,
        gatewayCode: String?,
        gateways: List<ApprovedGateway> = ApprovedGateways.all,
    ): PinnedHost? {
        // Methods without the relay return before the gateway lookup, so an unknown code does not
        // fail here.
        if (!useRelay) return null
        val gateway = ApprovedGateways.byCode(gatewayCode, gateways)
            ?: throw IllegalArgumentException(
                "This app does not recognise the assigned server. Please update the app.",
            )
        val expectedRelay = gateway.relay
        // A gateway with no relay, a null assigned relay, and a different assigned relay all stop
        // here, with the gateway's region in the message.
        if (expectedRelay == null || expectedRelay != assignedRelay) {
            throw SafeApiException(
                "HTTPS relay is not available on your assigned server (" +
                    "${gateway.region}). Choose Automatic or WireGuard (UDP) under " +
                    "Connection method in Settings, then connect again.",
            )
        }
        return expectedRelay
    }
}

/**
 * A key that is missing or holds JSON null gives Kotlin null, so callers can tell it apart from an
 * empty string.
 */
fun JSONObject.nullableString(name: String): String? =
    if (isNull(name)) null else optString(name)
