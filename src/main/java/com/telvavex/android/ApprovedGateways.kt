package com.telvavex.android

object ApprovedGateways {
    const val WIREGUARD_PORT = 51820
    const val PUBLIC_ALIAS_PORT = 443

    /** Every gateway this client was built to trust. */
    val all = listOf(
        ApprovedGateway(
            "telvavex-gw01",
            "Singapore",
            "203.0.113.10",
            setOf(WIREGUARD_PORT, PUBLIC_ALIAS_PORT),
            relay = PinnedHost("staging-api.gateway.example", "203.0.113.10"),
        ),
        ApprovedGateway(
            "telvavex-gw02",
            "Europe",
            "203.0.113.20",
            setOf(WIREGUARD_PORT, PUBLIC_ALIAS_PORT),
            relay = PinnedHost("eu-api.gateway.example", "203.0.113.20"),
        ),
    )

    /**
     * A null code never matches, since every built-in code is non-null.
     */
    fun byCode(code: String?, from: List<ApprovedGateway> = all): ApprovedGateway? =
        from.firstOrNull { it.code == code }

    /**
     * Resolve an `endpoint` (`ip:port`) to the approved gateway that owns it,
     * honouring the requested port. A recognised address paired with a port
     * the gateway does not carry resolves to null.
     */
    fun byEndpoint(endpoint: String?, port: Int? = null, from: List<ApprovedGateway> = all): ApprovedGateway? =
        from.firstOrNull { gateway ->
            val carriedPorts = port?.let { setOf(it).intersect(gateway.udpPorts) } ?: gateway.udpPorts
            carriedPorts.any { "${gateway.address}:$it" == endpoint }
        }

    /** True only for an endpoint on an approved gateway's public alias port. */
    fun isPublicAlias(endpoint: String?): Boolean =
        byEndpoint(endpoint, PUBLIC_ALIAS_PORT) != null

    fun hasRelay(code: String?, from: List<ApprovedGateway> = all): Boolean =
        byCode(code, from)?.relay != null

    /** The pinned relay for [gatewayCode]. When the service supplies a host
     *  or address, both must exactly match the pin, otherwise this throws
     *  IllegalArgumentException. With neither supplied, the pin (possibly
     *  null) is returned as is. */
    fun relayFor(
        gatewayCode: String?,
        serverHost: String?,
        serverAddress: String?,
        from: List<ApprovedGateway> = all,
    ): PinnedHost? {
        val pin = byCode(gatewayCode, from = from)?.relay
        // With neither value supplied, an unknown code yields null rather than throwing.
        if (serverHost == null && serverAddress == null) return pin
        // Supplying only one value, or any value for an unknown code or a gateway without a pin,
        // always throws.
        require(pin != null && serverHost == pin.host && serverAddress == pin.address) {
            "The service returned a relay this app does not recognise. Please update the app."
        }
        return pin
    }

    // Reject a built-in list with duplicate or malformed entries.
    init {
        // Codes and addresses must each be unique, so every lookup has at most one candidate.
        check(all.map { it.code }.toSet().size == all.size) { "Duplicate gateway code" }
        check(all.map { it.address }.toSet().size == all.size) { "Duplicate gateway address" }
        all.forEach {
            // Lowercase letters, digits and hyphens, 1 to 63 characters, never starting with a
            // hyphen.
            check(Regex("^[a-z0-9][a-z0-9-]{0,62}$").matches(it.code)) { "Invalid gateway code" }
            Ipv4Literal.bytes(it.address)
            check(it.udpPorts.isNotEmpty() && it.udpPorts.all { port -> port in 1..65535 }) { "Invalid gateway ports" }
        }
    }
}
