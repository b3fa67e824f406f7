/*
 * Carries UDP datagrams between a loopback socket and a binary WebSocket over TLS to the relay
 * host. start() opens the first connection through attempt() and waits up to 12 seconds on the
 * ready latch. It then starts a thread that forwards datagrams from the first loopback sender to
 * the WebSocket, while onMessage writes incoming frames back to that sender. All connection state
 * is guarded by lock, and each attempt is tagged with a generation number so that callbacks and
 * scheduled retries from superseded attempts do nothing. A failure before the first open makes
 * start() throw; later failures either schedule a retry with TransportPolicy delays or report the
 * end through onEnded.
 */
package com.telvavex.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * token is volatile because resume() replaces it; onEnded runs on its own daemon thread, not on a
 * caller's thread.
 */
internal class TlsDatagramTransport(
    context: Context,
    private val relay: PinnedHost,
    @Volatile private var token: String,
    private val deviceId: String,
    private val onEnded: (String) -> Unit = {},
) {
    private val manager = context.applicationContext.getSystemService(ConnectivityManager::class.java)
    private val stopped = AtomicBoolean(false)
    // Released by the first open, by a failure before opening, by terminal() or by close();
    // failed() uses a nonzero count to tell a failure before the first open from a later one.
    private val ready = CountDownLatch(1)
    private val lock = Any()
    // Bound to loopback on an ephemeral port; the one-second timeout lets the receive loop check
    // stopped at least once a second.
    private val udp = DatagramSocket(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0)).apply { soTimeout = 1_000 }
    // Runs delayed retries on one daemon thread; shutdownNow() in close() discards any retry still
    // pending.
    private val retryWorker = Executors.newSingleThreadScheduledExecutor { Thread(it, "49 transport retry").apply { isDaemon = true } }
    private var socket: WebSocket? = null
    private var http: OkHttpClient? = null
    // Bumped on every attempt and teardown so callbacks from stale sockets, and a retry that resume()
    // has overtaken, are ignored.
    private var generation = 0
    private var retries = 0
    // Set once by the receive loop and never cleared; until it is set, frames from the relay are
    // dropped.
    private var nativeAddress: InetSocketAddress? = null
    @Volatile private var open = false
    @Volatile var status = "Opening TLS transport"
        private set
    val localEndpoint: String get() = "127.0.0.1:${udp.localPort}"
    val isOpen: Boolean get() = open && !stopped.get()

    fun start() {
        // The device id must have the 8-4-4-4-4-12 hex form and the token must be 20 to 512
        // characters of letters, digits, '_' or '-'; otherwise this throws before any network
        // work.
        require(TransportPolicy.validDeviceId(deviceId) && Regex("[A-Za-z0-9_-]{20,512}").matches(token))
        attempt()
        // A timeout, or a latch released by a failure with open still false, tears everything down
        // and throws with the status that explains why, for example "Sign-in expired · sign in
        // again" after a 401.
        if (!ready.await(12, TimeUnit.SECONDS) || !open) {
            val message = status
            close()
            throw SafeApiException(message)
        }
        Thread({
            // 65,507 bytes is the largest UDP payload over IPv4, the same limit onMessage applies
            // to frames.
            val packet = DatagramPacket(ByteArray(65_507), 65_507)
            try {
                while (!stopped.get()) {
                    // receive() shrinks length to the size of the last datagram, so it is reset to
                    // the full buffer before each call.
                    packet.length = packet.data.size
                    try { udp.receive(packet) } catch (_: SocketTimeoutException) { continue }
                    if (!packet.address.isLoopbackAddress) continue
                    val endpoint = InetSocketAddress(packet.address, packet.port)
                    synchronized(lock) {
                        // The first local sender is taken as the native WireGuard endpoint.
                        val locked = nativeAddress ?: endpoint.also { nativeAddress = it }
                        if (locked == endpoint && open) {
                            val wss = socket
                            // A datagram is dropped rather than queued while OkHttp's outbound
                            // queue holds 32 KiB or more; toByteString copies the slice, so the
                            // buffer can be reused.
                            if (wss != null && wss.queueSize() < TransportPolicy.MAX_QUEUED_BYTES) wss.send(packet.data.toByteString(packet.offset, packet.length))
                        }
                    }
                }
            } catch (_: Exception) { if (!stopped.get()) terminal("TLS relay stopped") }
        }, "49 encrypted datagrams").apply { isDaemon = true }.start()
    }

    private fun attempt() {
        synchronized(lock) {
            if (stopped.get()) return
            // Each listener captures its own epoch and compares it with generation through
            // current().
            val epoch = ++generation
            try {
                // Takes the first network that has internet access, is validated and is not a VPN,
                // so the relay connection is bound to a physical network.
                val network = manager.allNetworks.firstOrNull {
                    manager.getNetworkCapabilities(it)?.run { hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) && hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) } == true
                } ?: error("no usable network")
                // The network's socket factory binds sockets to that network; retries and
                // redirects are off, and a read timeout of 0 disables read timeouts, with
                // 15-second pings keeping the connection checked.
                val client = OkHttpClient.Builder().socketFactory(SmallSendBufferSocketFactory(network.socketFactory)).dns(relay.dns)
                    .protocols(listOf(Protocol.HTTP_1_1)).retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false)
                    .connectTimeout(6, TimeUnit.SECONDS).readTimeout(0, TimeUnit.MILLISECONDS).writeTimeout(6, TimeUnit.SECONDS)
                    .pingInterval(15, TimeUnit.SECONDS).build()
                http = client
                socket = client.newWebSocket(Request.Builder().url("wss://${relay.host}/api/v1/transport/wireguard")
                    .header("Authorization", "Bearer $token").header("X-Telvavex-Device", deviceId)
                    .header("Sec-WebSocket-Protocol", "telvavex-wg-v1").build(), object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        synchronized(lock) {
                            // A socket that opens after its attempt was superseded is cancelled at
                            // once.
                            if (!current(epoch)) { webSocket.cancel(); return }
                            // The server must answer 101 and echo the subprotocol; a mismatch ends
                            // the transport without a retry.
                            if (response.code != 101 || response.header("Sec-WebSocket-Protocol") != "telvavex-wg-v1") {
                                terminal("TLS protocol unavailable")
                                return
                            }
                            open = true
                            // Resetting the counter makes the next failure wait 2 s again rather
                            // than continue the back-off.
                            retries = 0
                            status = "TLS transport open · handshake checked separately"
                            ready.countDown()
                        }
                    }
                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                        synchronized(lock) {
                            if (!current(epoch) || !open) return
                            // An empty frame or one larger than a UDP payload ends the transport.
                            if (bytes.size !in 1..65_507) { terminal("TLS datagram rejected"); return }
                            val wireGuard = nativeAddress ?: return
                            try {
                                val data = bytes.toByteArray()
                                // The plaintext copy is wiped once handed to the socket.
                                try { udp.send(DatagramPacket(data, data.size, wireGuard)) } finally { data.fill(0) }
                            }
                            catch (_: Exception) { failed(epoch, true, "TLS relay interrupted") }
                        }
                    }
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        synchronized(lock) {
                            // The protocol uses only binary frames, so any text frame from the
                            // current attempt ends the transport.
                            if (current(epoch)) terminal("Unexpected TLS protocol")
                        }
                    }
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        synchronized(lock) {
                            val reason = when (response?.code) {
                                401 -> "Sign-in expired · sign in again"
                                403 -> "Subscription or device access unavailable"
                                404 -> "TLS transport not enabled on gateway"
                                409 -> "Device already has a TLS session · wait before retrying"
                                else -> "TLS path unavailable"
                            }
                            // retryableHttp retries on 409, 429, 5xx and a null code (no HTTP
                            // response), so a 503 retries while a 401 ends the session with its
                            // message.
                            failed(epoch, TransportPolicy.retryableHttp(response?.code), reason)
                        }
                    }
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        // Answers the close before tearing down locally; close codes 1001, 1006,
                        // 1011, 1012, 1013 and 4409 retry and every other code ends the session.
                        webSocket.close(code, null)
                        synchronized(lock) {
                            failed(epoch, TransportPolicy.retryableClose(code), when (code) {
                                4401 -> "Sign-in expired · sign in again"
                                4403 -> "Subscription or device authorization unavailable"
                                else -> "TLS session ended"
                            })
                        }
                    }
                })
            } catch (_: Exception) { failed(epoch, true, "No usable physical network") }
        }
    }

    private fun current(epoch: Int) = !stopped.get() && epoch == generation
    // Called with lock held. Bumping generation voids the failed attempt's remaining callbacks.
    // After the first open, the delay comes from the retry count: the first retry waits 2 s, and
    // the sixth and every later one wait 60 s.
    private fun failed(epoch: Int, retryable: Boolean, message: String) {
        if (!current(epoch)) return
        generation += 1
        open = false
        disposeSocket()
        if (ready.count > 0) { status = message; ready.countDown(); return }
        val delay = if (retryable) TransportPolicy.retryDelayMillis(retries++) else null
        if (delay == null) { status = message; notifyEnded(message); return }
        // retries has already been incremented, so the first retry shows "attempt 1".
        status = "Reconnecting TLS (attempt $retries) · protection not verified"
        // The retry runs only if nothing bumped generation in the meantime, so resume(), close()
        // or terminal() cancels it.
        val pending = generation
        retryWorker.schedule(Runnable { synchronized(lock) { if (current(pending)) attempt() } }, delay, TimeUnit.MILLISECONDS)
    }

    // Ends without retry; the lock is re-entrant, so listener callers that already hold it can
    // call this. onEnded is notified only when start() has already returned and close() was not
    // called; otherwise releasing the latch makes start() throw instead.
    private fun terminal(message: String) = synchronized(lock) {
        generation += 1
        open = false
        status = message
        disposeSocket()
        if (ready.count == 0L && !stopped.get()) notifyEnded(message)
        ready.countDown()
    }

    // A separate thread keeps the callback outside lock and off OkHttp's threads.
    private fun notifyEnded(message: String) =
        Thread({ onEnded(message) }, "49 relay ended").apply { isDaemon = true }.start()

    // Each attempt builds its own client, so its pool and dispatcher are shut down with the
    // socket.
    private fun disposeSocket() {
        socket?.cancel(); socket = null
        http?.connectionPool?.evictAll(); http?.dispatcher?.executorService?.shutdown(); http = null
    }
    // Acts only while not stopped and not open, such as after the session ended or while a retry
    // waits. It starts a fresh attempt at once with the new token, and the generation bump in
    // attempt() voids any scheduled retry.
    fun resume(newToken: String) { require(Regex("[A-Za-z0-9_-]{20,512}").matches(newToken)); synchronized(lock) {
        if (stopped.get() || open) return
        token = newToken; retries = 0; status = "Reconnecting TLS · protection kept"; attempt()
    } }
    fun close() {
        synchronized(lock) {
            // Only the first call tears down; later calls return at once.
            if (!stopped.compareAndSet(false, true)) return
            generation += 1
            open = false
            disposeSocket()
            // Closing the UDP socket makes the receive loop throw and exit.
            udp.close()
            retryWorker.shutdownNow()
            // If start() is still waiting, it wakes, sees open false and throws.
            ready.countDown()
            status = "TLS transport stopped"
        }
    }
}
