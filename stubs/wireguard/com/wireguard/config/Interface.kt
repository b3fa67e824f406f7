// Stand-in for com.wireguard.config (not served here): the [Interface] section of a tunnel configuration.
package com.wireguard.config

import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import java.util.Optional

/**
 * Builder collects values in insertion-ordered sets and range-checks ListenPort and MTU as they
 * are set. build() then requires a key pair and rejects setting both application lists; Interface
 * copies every set.
 */
class Interface private constructor(builder: Builder) {
    val keyPair: KeyPair = builder.keyPair!!
    val addresses: Set<InetNetwork> = builder.addresses.toSet()
    val dnsServers: Set<InetAddress> = builder.dnsServers.toSet()
    val dnsSearchDomains: Set<String> = builder.dnsSearchDomains.toSet()
    val excludedApplications: Set<String> = builder.excludedApplications.toSet()
    val includedApplications: Set<String> = builder.includedApplications.toSet()
    val listenPort: Optional<Int> = Optional.ofNullable(builder.listenPort)
    val mtu: Optional<Int> = Optional.ofNullable(builder.mtu)

    class Builder {
        internal var keyPair: KeyPair? = null
        internal val addresses = LinkedHashSet<InetNetwork>()
        internal val dnsServers = LinkedHashSet<InetAddress>()
        internal val dnsSearchDomains = LinkedHashSet<String>()
        internal val excludedApplications = LinkedHashSet<String>()
        internal val includedApplications = LinkedHashSet<String>()
        internal var listenPort: Int? = null
        internal var mtu: Int? = null

        fun setKeyPair(keyPair: KeyPair): Builder = apply { this.keyPair = keyPair }
        fun addAddresses(addresses: Collection<InetNetwork>): Builder = apply { this.addresses.addAll(addresses) }
        fun addDnsServers(servers: Collection<InetAddress>): Builder = apply { dnsServers.addAll(servers) }
        fun addDnsSearchDomains(domains: Collection<String>): Builder = apply { dnsSearchDomains.addAll(domains) }

        @Throws(BadConfigException::class)
        fun setListenPort(listenPort: Int): Builder = apply {
            if (listenPort !in 0..65535) throw BadConfigException("ListenPort out of range: $listenPort")
            this.listenPort = listenPort
        }

        @Throws(BadConfigException::class)
        fun setMtu(mtu: Int): Builder = apply {
            if (mtu <= 0) throw BadConfigException("MTU must be positive: $mtu")
            this.mtu = mtu
        }

        @Throws(BadConfigException::class)
        fun build(): Interface {
            if (keyPair == null) throw BadConfigException("Interface has no private key")
            if (excludedApplications.isNotEmpty() && includedApplications.isNotEmpty()) {
                throw BadConfigException("ExcludedApplications and IncludedApplications cannot both be set")
            }
            return Interface(this)
        }
    }
}
