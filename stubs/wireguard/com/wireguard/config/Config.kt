// Stand-in for com.wireguard.config (not served here): a whole tunnel configuration and its wg-quick INI parser.
package com.wireguard.config

import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyFormatException
import com.wireguard.crypto.KeyPair
import java.io.BufferedReader
import java.io.IOException

/**
 * parse reads the text line by line, dropping '#' comments and blank lines, and matches keys
 * without regard to case. A section header closes any open peer and starts an Interface or Peer
 * builder. Each key = value line goes to whichever builder is open. Value errors raise
 * ParseException and structural ones raise BadConfigException. A [Peer] without PublicKey fails
 * once the next header or the end of input closes it, and a missing [Interface] fails only at the
 * end.
 */
class Config private constructor(val `interface`: Interface, val peers: List<Peer>) {

    class Builder {
        private var iface: Interface? = null
        private val peers = ArrayList<Peer>()

        fun setInterface(value: Interface): Builder = apply { iface = value }
        fun addPeer(peer: Peer): Builder = apply { peers.add(peer) }

        @Throws(BadConfigException::class)
        fun build(): Config = Config(iface ?: throw BadConfigException("Config has no [Interface] section"), peers.toList())
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class, BadConfigException::class, ParseException::class)
        fun parse(reader: BufferedReader): Config {
            val builder = Builder()
            var iface: Interface.Builder? = null
            var peer: Peer.Builder? = null
            var inInterface = false
            fun finishPeer() {
                peer?.let { builder.addPeer(it.build()) }
                peer = null
            }
            for (raw in reader.lineSequence()) {
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) continue
                if (line.startsWith("[")) {
                    finishPeer()
                    when (line.lowercase()) {
                        "[interface]" -> {
                            if (iface != null) throw BadConfigException("Duplicate [Interface] section")
                            iface = Interface.Builder()
                            inInterface = true
                        }
                        "[peer]" -> {
                            peer = Peer.Builder()
                            inInterface = false
                        }
                        else -> throw BadConfigException("Unknown section: $line")
                    }
                    continue
                }
                val eq = line.indexOf('=')
                if (eq <= 0) throw ParseException("Expected key = value: $line")
                val key = line.substring(0, eq).trim().lowercase()
                val value = line.substring(eq + 1).trim()
                val currentPeer = peer
                val currentIface = iface
                if (inInterface && currentIface != null) {
                    parseInterfaceLine(currentIface, key, value)
                } else if (currentPeer != null) {
                    parsePeerLine(currentPeer, key, value)
                } else {
                    throw BadConfigException("Line outside a section: $line")
                }
            }
            finishPeer()
            builder.setInterface((iface ?: throw BadConfigException("Config has no [Interface] section")).build())
            return builder.build()
        }

        private fun list(value: String): List<String> = value.split(',').map { it.trim() }.filter { it.isNotEmpty() }

        private fun number(value: String): Int =
            value.toIntOrNull() ?: throw ParseException("Not a number: $value")

        private fun key(value: String): Key = try {
            Key.fromBase64(value)
        } catch (e: KeyFormatException) {
            throw ParseException("Invalid key: ${e.message}")
        }

        private fun parseInterfaceLine(iface: Interface.Builder, key: String, value: String) {
            when (key) {
                "privatekey" -> iface.setKeyPair(KeyPair(key(value)))
                "address" -> iface.addAddresses(list(value).map { InetNetwork.parse(it) })
                "dns" -> list(value).forEach {
                    val server = try { parseInetAddress(it) } catch (e: ParseException) { null }
                    if (server != null) iface.addDnsServers(listOf(server)) else iface.addDnsSearchDomains(listOf(it))
                }
                "listenport" -> iface.setListenPort(number(value))
                "mtu" -> iface.setMtu(number(value))
                "excludedapplications" -> iface.excludedApplications.addAll(list(value))
                "includedapplications" -> iface.includedApplications.addAll(list(value))
                else -> throw BadConfigException("Unknown [Interface] key: $key")
            }
        }

        private fun parsePeerLine(peer: Peer.Builder, key: String, value: String) {
            when (key) {
                "publickey" -> peer.setPublicKey(key(value))
                "presharedkey" -> peer.setPreSharedKey(key(value))
                "allowedips" -> peer.addAllowedIps(list(value).map { InetNetwork.parse(it) })
                "endpoint" -> peer.parseEndpoint(value)
                "persistentkeepalive" -> peer.setPersistentKeepalive(if (value.equals("off", true)) 0 else number(value))
                else -> throw BadConfigException("Unknown [Peer] key: $key")
            }
        }
    }
}
