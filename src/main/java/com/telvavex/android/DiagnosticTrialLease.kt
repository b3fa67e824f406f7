/*
 * Tracks at most one timed diagnostic trial, with every method synchronized on the instance. begin
 * opens a 90-second lease. observeHealth records whether a recent handshake was seen. finish
 * stores the outcome and closes the lease, and expired and remainingSeconds read the current
 * lease.
 */
package com.telvavex.android

class DiagnosticTrialLease {
    data class Lease(
        val generation: Long,
        val deadline: Long,
    )

    private var generation = 0L
    private var active: Lease? = null
    private var handshakeObserved: Boolean? = null
    private var lastOutcome: DiagnosticTrialOutcome? = null

    @Synchronized
    fun begin(now: Long): Lease {
        // The generation goes into the Lease's equality, so a stale lease never equals a new one,
        // even when both have the same deadline.
        generation += 1
        return Lease(generation, now + 90_000L).also {
            active = it
            handshakeObserved = null
            lastOutcome = null
        }
    }

    @Synchronized
    fun invalidate() {
        generation += 1
        active = null
    }

    @Synchronized
    fun observeHealth(health: TunnelHealth) {
        if (active == null) return
        when (health) {
            TunnelHealth.RECENT_HANDSHAKE -> handshakeObserved = true
            // Once a handshake has been seen, later waiting or stalled reports do not reset the
            // flag.
            TunnelHealth.WAITING, TunnelHealth.STALLED -> if (handshakeObserved != true) handshakeObserved = false
            else -> Unit
        }
    }

    @Synchronized
    fun finish(reason: DiagnosticTrialEndReason) {
        // No outcome is stored when no lease is active, so a late finish keeps the earlier result.
        if (active != null) lastOutcome = DiagnosticTrialOutcome(reason, handshakeObserved)
        invalidate()
    }

    @Synchronized
    fun outcome(): DiagnosticTrialOutcome? = lastOutcome

    @Synchronized
    fun expired(lease: Lease, now: Long): Boolean = active == lease && now >= lease.deadline

    /**
     * Rounds up. With 1,500 ms left, (1,500 + 999) / 1,000 gives 2, and a past deadline gives 0.
     */
    @Synchronized
    fun remainingSeconds(now: Long): Long? = active?.let {
        ((it.deadline - now).coerceAtLeast(0L) + 999L) / 1_000L
    }
}
