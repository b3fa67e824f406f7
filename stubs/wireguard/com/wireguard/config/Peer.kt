// Stand-in for com.wireguard.config (not served here): a [Peer] section of a tunnel configuration.
package com.wireguard.config

import com.wireguard.crypto.Key
import java.util.Optional

/**
 * build() requires a public key, and a PersistentKeepalive of 0 or "off" leaves the Optional
 * empty.
 */
class Peer private constructor(builder: Builder) {
    val publicKey: Key = builder.publicKey!!
    val allowedIps: Set<InetNetwork> = builder.allowedIps.toSet()
    val endpoint: Optional<InetEndpoint> = Optional.ofNullable(builder.endpoint)
    val preSharedKey: Optional<Key> = Optional.ofNullable(builder.preSharedKey)
    val persistentKeepalive: Optional<Int> = Optional.ofNullable(builder.persistentKeepalive)

    class Builder {
        internal var publicKey: Key? = null
        internal val allowedIps = LinkedHashSet<InetNetwork>()
        internal var endpoint: InetEndpoint? = null
        internal var preSharedKey: Key? = null
        internal var persistentKeepalive: Int? = null

        fun setPublicKey(publicKey: Key): Builder = apply { this.publicKey = publicKey }
        fun addAllowedIps(allowedIps: Collection<InetNetwork>): Builder = apply { this.allowedIps.addAll(allowedIps) }

        @Throws(ParseException::class)
        fun parseEndpoint(endpoint: String): Builder = apply { this.endpoint = InetEndpoint.parse(endpoint) }

        @Throws(BadConfigException::class)
        fun setPersistentKeepalive(seconds: Int): Builder = apply {
            if (seconds !in 0..65535) throw BadConfigException("PersistentKeepalive out of range: $seconds")
            persistentKeepalive = if (seconds == 0) null else seconds
        }

        fun setPreSharedKey(preSharedKey: Key): Builder = apply { this.preSharedKey = preSharedKey }

        @Throws(BadConfigException::class)
        fun build(): Peer {
            if (publicKey == null) throw BadConfigException("Peer has no public key")
            return Peer(this)
        }
    }
}
