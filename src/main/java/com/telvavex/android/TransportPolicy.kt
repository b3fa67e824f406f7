/*
 * Holds the transport's size limits and pure decision rules: health downgrading, retry delays,
 * which HTTP statuses and close codes may retry, when an automatic relay is due, and the device id
 * format.
 */
package com.telvavex.android

internal object TransportPolicy {
    const val MAX_QUEUED_BYTES = 32 * 1024L
    const val SOCKET_SEND_BUFFER_BYTES = 64 * 1024
    private val retryDelays = listOf(2_000L, 5_000L, 10_000L, 20_000L, 30_000L, 60_000L)

    /**
     * A state other than DOWN becomes STALLED only when tlsOpen is false; null or true keeps the
     * native state.
     */
    fun effectiveHealth(native: TunnelHealth, tlsOpen: Boolean?): TunnelHealth =
        if (native == TunnelHealth.DOWN || tlsOpen != false) native else TunnelHealth.STALLED

    /**
     * Attempts past the table reuse its last entry: attempt 0 gives 2 s and attempt 9 gives 60 s;
     * a negative attempt gives null, meaning no retry.
     */
    fun retryDelayMillis(attempt: Int): Long? =
        if (attempt < 0) null else retryDelays[minOf(attempt, retryDelays.lastIndex)]

    fun retryableHttp(status: Int?): Boolean =
        status == null || status in 500..599 || status == 429 || status == 409

    fun retryableClose(code: Int): Boolean =
        code in setOf(1001, 1006, 1011, 1012, 1013, 4409)

    fun automaticRelayDue(
        automaticUdp: Boolean,
        relayRunning: Boolean,
        active: Boolean,
        health: TunnelHealth,
        reachedServer: Boolean,
        alreadyTried: Boolean,
        signedIn: Boolean,
        relayGateway: Boolean,
        diagnosticTrial: Boolean,
    ): Boolean = automaticUdp && !relayRunning && active && health == TunnelHealth.STALLED &&
        !reachedServer && !alreadyTried && signedIn && relayGateway && !diagnosticTrial

    fun validDeviceId(value: String): Boolean = Regex(
        "^[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$"
    ).matches(value)
}
