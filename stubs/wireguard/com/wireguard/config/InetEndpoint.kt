// Stand-in for com.wireguard.config (not served here): a peer endpoint "host:port" or "[v6]:port", no DNS lookups.
package com.wireguard.config

/**
 * Splits at the last colon, so an IPv6 host needs brackets; unlike the real class, it never
 * resolves a hostname.
 */
class InetEndpoint private constructor(val host: String, val port: Int) {
    override fun toString(): String = if (':' in host) "[$host]:$port" else "$host:$port"

    companion object {
        private val hostName = Regex("[A-Za-z0-9.-]+")

        @JvmStatic
        @Throws(ParseException::class)
        fun parse(endpoint: String): InetEndpoint {
            val value = endpoint.trim()
            val colon = value.lastIndexOf(':')
            if (colon <= 0) throw ParseException("Endpoint needs host:port: $endpoint")
            var host = value.substring(0, colon)
            val portText = value.substring(colon + 1)
            if (host.startsWith("[") && host.endsWith("]")) {
                host = host.substring(1, host.length - 1)
                if (':' !in host) throw ParseException("Invalid endpoint host: $endpoint")
                parseInetAddress(host)
            } else if (!hostName.matches(host)) {
                throw ParseException("Invalid endpoint host: $endpoint")
            }
            val port = if (portText.matches(Regex("[0-9]{1,5}"))) portText.toInt() else -1
            if (port !in 1..65535) throw ParseException("Invalid endpoint port: $endpoint")
            return InetEndpoint(host, port)
        }
    }
}
