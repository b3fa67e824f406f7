// Stand-in for com.wireguard.android.backend (not served here): per-peer traffic counters of a tunnel.
package com.wireguard.android.backend

import com.wireguard.crypto.Key

class Statistics internal constructor(private val stats: Map<Key, PeerStats>) {
    fun peers(): Array<Key> = stats.keys.toTypedArray()

    fun peer(key: Key): PeerStats? = stats[key]

    data class PeerStats(val rxBytes: Long, val txBytes: Long, val latestHandshakeEpochMillis: Long)
}
