// Stand-in for com.wireguard.config (not served here): an IP address with a prefix length, parsed without DNS.
package com.wireguard.config

import java.net.Inet4Address
import java.net.InetAddress

/**
 * parse takes an address with an optional /prefix, which defaults to 32 or 128. parseInetAddress
 * accepts only dotted-quad IPv4 and IPv6 literals that contain a colon, so a hostname is rejected
 * rather than looked up.
 */
class InetNetwork private constructor(val address: InetAddress, val mask: Int) {
    override fun equals(other: Any?): Boolean =
        other is InetNetwork && address == other.address && mask == other.mask

    override fun hashCode(): Int = address.hashCode() * 31 + mask

    override fun toString(): String = "${address.hostAddress}/$mask"

    companion object {
        @JvmStatic
        @Throws(ParseException::class)
        fun parse(network: String): InetNetwork {
            val slash = network.indexOf('/')
            val address = parseInetAddress(if (slash < 0) network else network.substring(0, slash))
            val maxMask = if (address is Inet4Address) 32 else 128
            if (slash < 0) return InetNetwork(address, maxMask)
            val maskText = network.substring(slash + 1).trim()
            val mask = if (maskText.matches(Regex("[0-9]{1,3}"))) maskText.toInt() else -1
            if (mask !in 0..maxMask) throw ParseException("Invalid network prefix length: $network")
            return InetNetwork(address, mask)
        }
    }
}

private val ipv4Literal = Regex("([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})")
private val ipv6Literal = Regex("[0-9A-Fa-f:.]+")

@Throws(ParseException::class)
internal fun parseInetAddress(text: String): InetAddress {
    val value = text.trim()
    ipv4Literal.matchEntire(value)?.let { match ->
        val octets = match.groupValues.drop(1).map { it.toInt() }
        if (octets.any { it > 255 }) throw ParseException("Invalid IPv4 address: $value")
        return InetAddress.getByAddress(ByteArray(4) { octets[it].toByte() })
    }
    if (':' in value && ipv6Literal.matches(value)) {
        try {
            return InetAddress.getByName(value)
        } catch (e: Exception) {
            throw ParseException("Invalid IPv6 address: $value")
        }
    }
    throw ParseException("Not an IP address: $value")
}
