package com.telvavex.android

import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException

/** Pairs a pinned api host with its expected address and a resolver that answers for that host only. */
class PinnedHost(
    val host: String,
    val address: String,
) {
    /**
     * Built once; an invalid address throws at construction, not at lookup. The system property
     * telvavex.pinned.address, when set, points every pinned host at that machine instead.
     */
    private val inetAddress =
        InetAddress.getByAddress(host, Ipv4Literal.bytes(System.getProperty("telvavex.pinned.address") ?: address))

    /**
     * Any other hostname fails instead of falling back to system DNS.
     */
    val dns = Dns { requested ->
        if (requested == host) listOf(inetAddress) else throw UnknownHostException("Unexpected host")
    }

    override fun equals(other: Any?) = other is PinnedHost && other.host == host && other.address == address
    override fun hashCode() = host.hashCode() * 31 + address.hashCode()
}
