/*
 * Manages the process's one WireGuard tunnel on top of GoBackend, and acts as the Tunnel callback
 * the backend reports state changes to. Connect, relay connect, reconnect, diagnostic start and
 * disconnect all run inside mutate, which holds one lock, starts or stops the lifetime service,
 * reconciles the cached state with the backend and then queues a health sample. Health samples are
 * read on one worker thread and combined with the relay's open state. A diagnostic trial is ended
 * by a cleanup task scheduled 90 seconds after it starts. A failing HTTPS relay either stops the
 * tunnel or, when the stored setting asks for blocking, keeps it up while a fresh ticket is
 * fetched on a backoff schedule.
 */
package com.telvavex.android

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.SystemClock
import android.util.Base64
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config
import com.wireguard.config.ParseException
import com.wireguard.config.Peer
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONObject

/**
 * The constructor is private; callers get the process-wide instance through getInstance, so every
 * lock, executor and flag below is shared by all callers in the process.
 */
class WireGuardController private constructor(context: Context) : Tunnel {

    private val applicationContext = context.applicationContext
    private val backend = GoBackend(context.applicationContext)
    private val operations = ReentrantLock()
    /**
     * Set while a health job is queued or running, so repeated requestHealthUpdate calls collapse
     * into at most one pending job.
     */
    private val sampling = AtomicBoolean(false)
    private val trialLease = DiagnosticTrialLease()
    private val trialCleanup = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "49 diagnostic cleanup").apply { isDaemon = true }
    }
    private val healthWorker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "49 tunnel status").apply { isDaemon = true }
    }
    /**
     * Cached backend state; it changes only in onStateChange, which the backend and the
     * reconciliation steps both call.
     */
    @Volatile private var currentState: Tunnel.State = Tunnel.State.DOWN
    @Volatile var operationInProgress = false
        private set
    /**
     * True when the tunnel went from UP to DOWN while no stopCurrentTunnel call was in flight.
     */
    @Volatile var stoppedBySystem = false
        private set
    @Volatile var reachedServer = false
        private set
    @Volatile var automaticSwitchTried = false
    /**
     * Non-null only while stopCurrentTunnel runs, so onStateChange can tell a requested stop from
     * an external one.
     */
    @Volatile private var pendingTrialEnd: DiagnosticTrialEndReason? = null
    /**
     * -1 means no tunnel has been up since the last DOWN.
     */
    @Volatile private var connectedAtElapsedMillis = -1L
    @Volatile private var sample = TunnelHealthSample(
        interfaceUp = false,
        evaluatedAtElapsedMillis = SystemClock.elapsedRealtime(),
    )
    @Volatile private var activeMetadata: ConnectionPublicMetadata? = null
    @Volatile private var tlsTransport: TlsDatagramTransport? = null
    @Volatile var relayEndedReason: String? = null
        private set
    @Volatile var relayBlockedReason: String? = null
        private set
    /**
     * Starts a minute in the past, so the first relay failure always gets the short 5-second
     * retry: for example, now = 10_000 gives 10_000 + 60_000 >= 60_000.
     */
    @Volatile private var lastRelayRecoveryMillis = -60_000L
    private val relayRecovery = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "49 relay recovery").apply { isDaemon = true }
    }

    override fun getName(): String = "49"

    /**
     * Entering UP from another state clears the per-session flags and stamps the start time. DOWN
     * clears relay and metadata state whatever the previous state was.
     */
    override fun onStateChange(newState: Tunnel.State) {
        if (newState == Tunnel.State.UP && currentState != Tunnel.State.UP) {
            stoppedBySystem = false
            reachedServer = false
            automaticSwitchTried = false
            relayEndedReason = null
            relayBlockedReason = null
            connectedAtElapsedMillis = SystemClock.elapsedRealtime()
        } else if (newState == Tunnel.State.DOWN) {
            // Only an UP-to-DOWN change with no pending stop counts as stopped by the system.
            if (currentState == Tunnel.State.UP) stoppedBySystem = pendingTrialEnd == null
            tlsTransport?.close()
            tlsTransport = null
            relayBlockedReason = null
            connectedAtElapsedMillis = -1L
            activeMetadata = null
            // An external DOWN ends any trial as interrupted. A requested stop records its own
            // reason in stopCurrentTunnel instead.
            if (pendingTrialEnd == null) trialLease.finish(DiagnosticTrialEndReason.INTERRUPTED)
        }
        currentState = newState
        // The sample is rebuilt without peer data, so handshake details appear only after the next
        // requestHealthUpdate.
        sample = TunnelHealthSample(
            interfaceUp = newState == Tunnel.State.UP,
            evaluatedAtElapsedMillis = SystemClock.elapsedRealtime(),
            tunnelStartedElapsedMillis = connectedAtElapsedMillis,
        )
    }

    fun state(): Tunnel.State = currentState
    fun transportStatus(): String = tlsTransport?.status ?: "Direct UDP"
    fun activePublicMetadata(): ConnectionPublicMetadata? =
        if (currentState == Tunnel.State.UP) activeMetadata else null
    fun diagnosticSecondsRemaining(): Long? =
        trialLease.remainingSeconds(SystemClock.elapsedRealtime())
    fun diagnosticOutcome(): DiagnosticTrialOutcome? = trialLease.outcome()
    fun relayRunning(): Boolean = tlsTransport != null

    /**
     * The interface flag is taken from currentState at call time, because the stored sample can be
     * older than the latest state change.
     */
    fun health(): TunnelHealth {
        val baseHealth = TunnelHealthPolicy.evaluate(
            sample = sample.copy(interfaceUp = currentState == Tunnel.State.UP),
            currentElapsedMillis = SystemClock.elapsedRealtime(),
            currentEpochMillis = System.currentTimeMillis(),
        )
        // With no relay, the second argument is null rather than false.
        return TransportPolicy.effectiveHealth(baseHealth, tlsTransport?.isOpen)
    }

    fun requestHealthUpdate() {
        if (!sampling.compareAndSet(false, true)) return
        healthWorker.execute {
            try {
                // Sampling takes the same lock as mutate, so it waits until any connect or
                // disconnect in progress has finished.
                operations.withLock {
                    val state = backend.getState(this)
                    if (state != currentState) onStateChange(state)
                    if (state == Tunnel.State.DOWN) {
                        sample = TunnelHealthSample(
                            interfaceUp = false,
                            evaluatedAtElapsedMillis = SystemClock.elapsedRealtime(),
                        )
                        return@withLock
                    }

                    val statistics = backend.getStatistics(this)
                    // Zero peers, or more than one, gives null, and the sample then records that
                    // no peer exists.
                    val peer = statistics.peers().singleOrNull()?.let(statistics::peer)
                    sample = TunnelHealthSample(
                        interfaceUp = true,
                        evaluatedAtElapsedMillis = SystemClock.elapsedRealtime(),
                        tunnelStartedElapsedMillis = connectedAtElapsedMillis,
                        peerExists = peer != null,
                        latestHandshakeEpochMillis = peer?.latestHandshakeEpochMillis ?: 0L,
                    )
                    // reachedServer stays true until the next move into UP resets it.
                    if ((peer?.latestHandshakeEpochMillis ?: 0L) > 0L) reachedServer = true
                    if (peer != null) {
                        trialLease.observeHealth(
                            TunnelHealthPolicy.evaluate(
                                sample = sample,
                                currentElapsedMillis = SystemClock.elapsedRealtime(),
                                currentEpochMillis = System.currentTimeMillis(),
                            )
                        )
                    }
                }
            } catch (_: Exception) {
                // If the backend call fails, the sample keeps only the interface state and the
                // start time.
                sample = TunnelHealthSample(
                    interfaceUp = currentState == Tunnel.State.UP,
                    evaluatedAtElapsedMillis = SystemClock.elapsedRealtime(),
                    tunnelStartedElapsedMillis = connectedAtElapsedMillis,
                )
            } finally {
                // Cleared in finally so that one failed sample does not block every later request.
                sampling.set(false)
            }
        }
    }

    fun connect(configuration: String, gatewayCode: String?) {
        // The config is approved before the lock is taken, so a rejected config throws without
        // starting the tunnel service.
        val trustedConfig = CloudGatewayPolicy.approvedConfig(configuration, gatewayCode)
        mutate(startTunnelService = true) {
            // Throwing here still runs mutate's finally, which reconciles the state and stops the
            // service if the tunnel is down.
            if (backend.getState(this) != Tunnel.State.DOWN) error("A local tunnel already exists. Check its status before connecting again.")
            trialLease.invalidate()
            backend.setState(this, Tunnel.State.UP, trustedConfig)
            activeMetadata = ConnectionPublicMetadata.from(trustedConfig)
        }
    }

    fun disconnect() = mutate { stopCurrentTunnel(DiagnosticTrialEndReason.MANUALLY_STOPPED) }

    fun connectTls(
        configuration: String,
        gatewayCode: String,
        relayHost: PinnedHost,
        ticket: String,
        deviceId: String,
    ) {
        // The gateway must exist in ApprovedGateways and name this exact relay host; otherwise
        // require throws before any relay is started.
        CloudGatewayPolicy.validate(configuration, gatewayCode)
        require(ApprovedGateways.byCode(gatewayCode)?.relay == relayHost) {
            "HTTPS relay is unavailable for this gateway."
        }
        val config = Config.parse(configuration.reader().buffered())
        mutate(startTunnelService = true) {
            if (backend.getState(this) != Tunnel.State.DOWN) error("Check failed.")
            // lateinit lets the failure callback refer to the relay it was created with, which
            // endDeadRelay compares by identity.
            lateinit var relay: TlsDatagramTransport
            relay = TlsDatagramTransport(applicationContext, relayHost, ticket, deviceId) { reason ->
                endDeadRelay(relay, deviceId, reason)
            }
            try {
                relay.start()
                val peer = config.peers.single()
                // The peer is rebuilt with the relay's local endpoint in place of the server
                // endpoint, keeping the key, allowed IPs, preshared key and keepalive.
                val endpointPeer = Peer.Builder()
                    .setPublicKey(peer.publicKey)
                    .addAllowedIps(peer.allowedIps)
                    .parseEndpoint(relay.localEndpoint)
                peer.preSharedKey.ifPresent(endpointPeer::setPreSharedKey)
                peer.persistentKeepalive.ifPresent(endpointPeer::setPersistentKeepalive)
                val relayConfig = Config.Builder()
                    .setInterface(config.`interface`)
                    .addPeer(endpointPeer.build())
                    .build()
                trialLease.invalidate()
                // The relay is stored before setState, so a DOWN callback raised during or after
                // setState closes it through onStateChange.
                tlsTransport = relay
                backend.setState(this, Tunnel.State.UP, relayConfig)
                activeMetadata = ConnectionPublicMetadata.from(config)
            } catch (e: Exception) {
                relay.close()
                tlsTransport = null
                throw e
            }
        }
    }

    /**
     * Invoked through the relay's callback. A callback from a relay that has since been replaced
     * or cleared returns at once.
     */
    private fun endDeadRelay(relay: TlsDatagramTransport, deviceId: String, reason: String) {
        if (tlsTransport !== relay) return
        if (SecureStateStore(applicationContext).blockWhenRelayFails()) {
            relayBlockedReason = reason
            val now = SystemClock.elapsedRealtime()
            // Back off to a minute when the relay failed again within the last minute.
            val interval = if (now - lastRelayRecoveryMillis < 60_000L) 60L else 5L
            // Example: a second failure 30 seconds after the first gives 30_000 < 60_000, so the
            // retry waits 60 seconds instead of 5.
            lastRelayRecoveryMillis = now
            relayRecovery.schedule({ recoverRelay(relay, deviceId) }, interval, TimeUnit.SECONDS)
            return
        }
        // Without the blocking setting, the tunnel is stopped under the lock. The identity check
        // is repeated because another operation may have swapped the relay before the lock was
        // taken.
        mutate {
            if (tlsTransport === relay && backend.getState(this) != Tunnel.State.DOWN) {
                relayEndedReason = reason
                stopCurrentTunnel(DiagnosticTrialEndReason.MANUALLY_STOPPED)
            }
        }
    }

    /**
     * Runs on the relay-recovery thread without the operations lock. It returns once this relay is
     * no longer current or the blocked reason has been cleared.
     */
    private fun recoverRelay(relay: TlsDatagramTransport, deviceId: String) {
        if (tlsTransport !== relay || relayBlockedReason == null) return
        val session = try {
            SecureStateStore(applicationContext).savedSession()
        } catch (_: Exception) {
            null
        }
        // A missing or unreadable session cannot yield a ticket, so the user is asked to sign in
        // and the retry is still scheduled.
        if (session == null) {
            relayBlockedReason = "Sign in to reconnect"
        } else {
            try {
                val ticket = ControlPlaneClient(applicationContext)
                    .transportTicket(session.token, deviceId)
                // The ticket request is a network call, so the relay may have been replaced while
                // it ran.
                if (tlsTransport !== relay) return
                relayBlockedReason = null
                relay.resume(ticket)
                return
            } catch (exception: SafeApiException) {
                // HTTP 401 is treated as an expired sign-in; any other API error shows its own
                // message.
                relayBlockedReason = if (exception.httpStatus == 401) {
                    "Sign in to reconnect"
                } else {
                    exception.message ?: "Reconnecting"
                }
            } catch (_: Exception) {
                relayBlockedReason = "Reconnecting"
            }
        }
        // Every failed attempt retries after 60 seconds, with no limit on the number of attempts.
        relayRecovery.schedule({ recoverRelay(relay, deviceId) }, 60L, TimeUnit.SECONDS)
    }

    fun reconnect(configuration: String, gatewayCode: String?): RecoveryResult {
        val trustedConfig = CloudGatewayPolicy.approvedConfig(configuration, gatewayCode)
        // TwoPhaseRecovery decides from tunnelExists whether to disconnect, connect, or do both in
        // this call.
        val disconnectedAndConnected = mutate(startTunnelService = true) {
            TwoPhaseRecovery.run(
                tunnelExists = backend.getState(this) == Tunnel.State.UP,
                disconnect = { stopCurrentTunnel(DiagnosticTrialEndReason.MANUALLY_STOPPED) },
                connect = {
                    trialLease.invalidate()
                    backend.setState(this, Tunnel.State.UP, trustedConfig)
                    activeMetadata = ConnectionPublicMetadata.from(trustedConfig)
                },
            )
        }
        // The false result covers the case where only the disconnect step ran and the user must
        // act again to connect.
        return if (disconnectedAndConnected) RecoveryResult.CONNECTED else RecoveryResult.DISCONNECTED_NEEDS_SECOND_ACTION
    }

    @Throws(BadConfigException::class, ParseException::class, IOException::class)
    fun startDiagnosticUdp443(configuration: String, gatewayCode: String?) {
        val trustedConfig = DiagnosticTrialConfiguration.udp443(configuration, gatewayCode)
        mutate(startTunnelService = true) {
            if (backend.getState(this) != Tunnel.State.DOWN) {
                throw IllegalStateException("Disconnect the existing tunnel first. Then start the diagnostic test as a separate action.")
            }
            trialLease.invalidate()
            // The lease starts before the tunnel comes up, and its cleanup is checked 90 seconds
            // later.
            val lease = trialLease.begin(SystemClock.elapsedRealtime())
            scheduleDiagnosticCleanup(lease, 90_000)
            backend.setState(this, Tunnel.State.UP, trustedConfig)
            activeMetadata = ConnectionPublicMetadata.from(trustedConfig)
        }
    }

    /**
     * The task does nothing unless the given lease has expired. If stopping fails, it schedules
     * itself again 5 seconds later with the same lease.
     */
    private fun scheduleDiagnosticCleanup(lease: DiagnosticTrialLease.Lease, delayMillis: Long) {
        trialCleanup.schedule({
            operations.withLock {
                if (!trialLease.expired(lease, SystemClock.elapsedRealtime())) return@withLock
                // This repeats mutate's bracket by hand, because the stop has to run under the
                // lock while its failure schedules a retry instead of propagating.
                operationInProgress = true
                try {
                    try {
                        stopCurrentTunnel(DiagnosticTrialEndReason.COMPLETED)
                    } catch (_: Exception) {
                        scheduleDiagnosticCleanup(lease, 5_000)
                    }
                } finally {
                    try {
                        val state = backend.getState(this)
                        if (state != currentState) onStateChange(state)
                    } finally {
                        operationInProgress = false
                        if (currentState == Tunnel.State.DOWN) TunnelLifetimeService.stop(applicationContext)
                    }
                }
            }
            // Health is refreshed after the lock is released, including when the lease had not yet
            // expired.
            requestHealthUpdate()
        }, delayMillis, TimeUnit.MILLISECONDS)
    }

    private fun stopCurrentTunnel(reason: DiagnosticTrialEndReason) {
        // The reason stays set across setState, so the DOWN callback neither marks stoppedBySystem
        // nor finishes the trial as interrupted. It is cleared in finally even if setState throws.
        pendingTrialEnd = reason
        try {
            backend.setState(this, Tunnel.State.DOWN, null)
            trialLease.finish(reason)
        } finally {
            pendingTrialEnd = null
        }
    }

    /**
     * Serialises every tunnel change. However the action ends, the finally blocks reconcile
     * currentState with the backend, reset operationInProgress and stop the service when the
     * tunnel is down. A health sample is then queued after the lock is released.
     */
    private fun <T> mutate(startTunnelService: Boolean = false, action: () -> T): T {
        return operations.withLock {
            operationInProgress = true
            try {
                if (startTunnelService) TunnelLifetimeService.ensureStarted(applicationContext)
                action()
            } finally {
                try {
                    // This catches a state the backend reached without calling back, for example
                    // after an exception in the action.
                    val state = backend.getState(this)
                    if (state != currentState) onStateChange(state)
                } finally {
                    operationInProgress = false
                    // Stop the service in all terminal paths, including race and error paths.
                    if (currentState == Tunnel.State.DOWN) TunnelLifetimeService.stop(applicationContext)
                }
            }
        }.also { requestHealthUpdate() }
    }

    /**
     * Rewrites the interface section of a config with one peer so that its app exclusions match
     * packageNames, and returns the new text.
     */
    @Throws(BadConfigException::class, IOException::class)
    fun withExcludedApplications(
        configuration: String,
        packageNames: Set<String>,
    ): String {
        // Multiline mode matches a [Peer] header only when it stands alone on its own line.
        val peerMarker = Regex("(?m)^\\[Peer]\\s*$")
        require(peerMarker.findAll(configuration).count() == 1) {
            "The saved VPN configuration is invalid. Set up this phone again."
        }
        // Each name must have at least two dot-separated segments, each starting with a letter, as
        // in a.b.
        require(packageNames.all { it.matches(Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")) }) {
            "An app selection is invalid. Review split-tunnel settings."
        }

        val peerStart = peerMarker.find(configuration)!!.range.first
        val interfacePortion = configuration.substring(0, peerStart)
            .lineSequence()
            .filterNot {
                val trimmed = it.trim()
                trimmed.startsWith("ExcludedApplications", ignoreCase = true) ||
                    trimmed.startsWith("IncludedApplications", ignoreCase = true)
            }
            .toList()
        val peerPortion = configuration.substring(peerStart)
        val withApps = buildString {
            append(interfacePortion.joinToString("\n").trimEnd())
            // Names are sorted, so {"b.x", "a.y"} gives "ExcludedApplications = a.y, b.x". An
            // empty set writes no line, which removes every exclusion.
            if (packageNames.isNotEmpty()) append("\nExcludedApplications = ", packageNames.toSortedSet().joinToString(", "))
            append("\n\n")
            append(peerPortion)
        }

        // Parsing checks the rebuilt text and throws if it is invalid; the parsed Config itself is
        // discarded.
        Config.parse(withApps.reader().buffered())
        return withApps
    }

    enum class RecoveryResult { CONNECTED, DISCONNECTED_NEEDS_SECOND_ACTION }

    companion object {
        private val processOwner = ProcessOwner<WireGuardController>()

        fun getInstance(context: Context): WireGuardController =
            processOwner.getOrCreate { WireGuardController(context.applicationContext) }

        /**
         * Returns null when the user has already granted VPN consent, otherwise the intent for the
         * system consent screen.
         */
        fun vpnConsentIntent(context: Context): Intent? = VpnService.prepare(context)

        /**
         * Validates each provisioning field and throws IllegalArgumentException with a user-facing
         * message on the first bad one.
         */
        fun buildConfiguration(keys: WireGuardKeys, provision: JSONObject): String {
            val clientAddress = provision.optString("vpn_address")
            require(clientAddress.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}(/32)?$"))) {
                "The service returned an invalid VPN address."
            }
            val addressWithPrefix = if (clientAddress.endsWith("/32")) clientAddress else "$clientAddress/32"
            clientAddress.split('/')[0].split('.').forEach { octet ->
                val value = octet.toIntOrNull() ?: 256
                require(value in 0..255) { "The service returned an invalid VPN address." }
            }

            val endpoint = provision.optString("gateway_endpoint")
            // The endpoint may contain only letters, digits, dots and hyphens, at most 253
            // characters, not starting with a hyphen or ending with a dot.
            require(
                endpoint.isNotBlank() &&
                    endpoint.length <= 253 &&
                    endpoint.matches(Regex("^[A-Za-z0-9.-]+$")) &&
                    !endpoint.startsWith("-") &&
                    !endpoint.endsWith(".")
            ) { "The service returned an invalid gateway address." }
            // A JSON null public port is passed as Kotlin null, so the policy can choose between
            // the public port and the listen port.
            val publicPort = ProvisioningPortPolicy.select(
                if (provision.isNull("gateway_public_udp_port")) null else provision.opt("gateway_public_udp_port"),
                provision.opt("gateway_listen_port"),
            )
            require(publicPort in 1..65535) { "The service returned an invalid gateway port." }

            val serverKey = provision.optString("gateway_wireguard_public_key")
            val decodedKey = try {
                Base64.decode(serverKey, Base64.DEFAULT)
            } catch (_: IllegalArgumentException) {
                ByteArray(0)
            }
            // Re-encoding must reproduce the input exactly, which rejects padding variants and
            // embedded line breaks. The key must also decode to 32 bytes.
            require(decodedKey.size == 32 && Base64.encodeToString(decodedKey, Base64.NO_WRAP) == serverKey) {
                "The service returned an invalid gateway key."
            }

            // All IPv4 and IPv6 traffic is routed through the single peer, with a 25-second
            // keepalive.
            return """
                [Interface]
                PrivateKey = ${keys.privateKey}
                Address = $addressWithPrefix
                DNS = 1.1.1.1

                [Peer]
                PublicKey = $serverKey
                Endpoint = $endpoint:$publicPort
                AllowedIPs = 0.0.0.0/0, ::/0
                PersistentKeepalive = 25
            """.trimIndent() + "\n"
        }

    }
}
