/*
 * Checks whether a gateway can accept the alias UDP port, and builds a copy of a saved WireGuard
 * profile that targets that port. The saved profile must have one peer whose endpoint is an
 * approved gateway on WIREGUARD_PORT. That gateway must equal the one assigned by code, and the
 * peer must route all IPv4 and IPv6 traffic without a preshared key. Any failed check throws
 * IllegalArgumentException with a user-facing message. Otherwise the keys, addresses, DNS and
 * optional settings are copied, and only the endpoint port changes.
 */
package com.telvavex.android

import com.wireguard.config.Config
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import java.io.BufferedReader
import java.io.StringReader

object DiagnosticTrialConfiguration {
    /**
     * An unknown code gives a null port list, and the comparison `== true` then turns that into
     * false.
     */
    fun available(
        gatewayCode: String?,
        gateways: List<ApprovedGateway> = ApprovedGateways.all,
    ): Boolean = ApprovedGateways.byCode(gatewayCode, gateways)?.udpPorts?.contains(ApprovedGateways.PUBLIC_ALIAS_PORT) == true

    fun udp443(
        saved: String,
        gatewayCode: String?,
        gateways: List<ApprovedGateway> = ApprovedGateways.all,
    ): Config {
        val source = Config.parse(BufferedReader(StringReader(saved)))
        require(source.peers.size == 1) { "Diagnostic trial requires exactly one gateway." }
        val sourcePeer = source.peers.single()
        // The lookup matches the saved endpoint against WIREGUARD_PORT, so a profile already
        // pointed at another port does not resolve to a gateway.
        val gateway = ApprovedGateways.byEndpoint(sourcePeer.endpoint.orElse(null)?.toString(), ApprovedGateways.WIREGUARD_PORT, gateways)
        require(gateway != null && ApprovedGateways.PUBLIC_ALIAS_PORT in gateway.udpPorts) {
            "Diagnostic trial is restricted to a saved approved gateway on UDP 51820 that also accepts UDP 443."
        }
        // The gateway is non-null at this point, so a code that resolves to nothing fails this
        // check.
        require(gateway == ApprovedGateways.byCode(gatewayCode, gateways)) {
            "The saved server does not match its assignment. Set up this phone again."
        }
        // The comparison is on the whole set, so extra or missing routes both fail it.
        require(sourcePeer.allowedIps == setOf(InetNetwork.parse("0.0.0.0/0"), InetNetwork.parse("::/0"))) {
            "Diagnostic trial requires the saved full IPv4 and IPv6 routes."
        }
        require(!sourcePeer.preSharedKey.isPresent) { "Diagnostic trial requires the staging profile without an extra shared secret." }
        // The new peer keeps the key, routes and keepalive of the saved peer. Its endpoint is
        // rebuilt from the gateway's address on the alias port.
        val peer = Peer.Builder()
            .setPublicKey(sourcePeer.publicKey)
            .addAllowedIps(sourcePeer.allowedIps)
            .parseEndpoint("${gateway.address}:${ApprovedGateways.PUBLIC_ALIAS_PORT}")
            .apply {
                sourcePeer.persistentKeepalive.ifPresent { setPersistentKeepalive(it) }
                sourcePeer.preSharedKey.ifPresent { setPreSharedKey(it) }
            }
            .build()
        val sourceInterface = source.`interface`
        val interfaceBuilder = Interface.Builder()
            .setKeyPair(sourceInterface.keyPair)
            .addAddresses(sourceInterface.addresses)
            .addDnsServers(sourceInterface.dnsServers)
            .addDnsSearchDomains(sourceInterface.dnsSearchDomains)
        // The listen port and MTU are optional and are set only when the saved interface has them.
        sourceInterface.listenPort.ifPresent { interfaceBuilder.setListenPort(it) }
        sourceInterface.mtu.ifPresent { interfaceBuilder.setMtu(it) }
        return Config.Builder()
            .setInterface(interfaceBuilder.build())
            .addPeer(peer)
            .build()
    }
}
