// Stand-in for com.wireguard.android.backend (not served here): keeps each tunnel's state and config; moves no packets.
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config

/**
 * Keeps the tunnels that are UP, with their configs, in a map; unlike the real backend it starts
 * no VPN service and reports zero traffic.
 */
class GoBackend(@Suppress("UNUSED_PARAMETER") context: Context) {
    private val running = HashMap<Tunnel, Config>()

    @Synchronized
    fun getState(tunnel: Tunnel): Tunnel.State =
        if (running.containsKey(tunnel)) Tunnel.State.UP else Tunnel.State.DOWN

    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val before: Tunnel.State
        val after: Tunnel.State
        synchronized(this) {
            before = getState(tunnel)
            after = if (state == Tunnel.State.TOGGLE) {
                if (before == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
            } else {
                state
            }
            if (after == Tunnel.State.UP) {
                running[tunnel] = config ?: running[tunnel]
                    ?: throw IllegalStateException("Tunnel ${tunnel.getName()} has no configuration to bring up")
            } else {
                running.remove(tunnel)
            }
        }
        if (after != before) tunnel.onStateChange(after)
        return after
    }

    @Synchronized
    fun getStatistics(tunnel: Tunnel): Statistics =
        Statistics(running[tunnel]?.peers.orEmpty().associate { it.publicKey to Statistics.PeerStats(0L, 0L, 0L) })
}
