// Test stand-in for the Telvavex control plane (account, device, provisioning and TLS-relay
// WebSocket API) that ControlPlaneClient and TlsDatagramTransport talk to: an in-memory
// MockWebServer serving HTTPS on 127.0.0.1:443.
package com.telvavex.stubs

import com.telvavex.android.ApprovedGateways
import com.telvavex.android.SubscriptionAccessPolicy
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

object ControlPlaneStub {
    data class Entitlement(
        val status: String,
        val validFrom: String,
        val validUntil: String?,
        val createdAt: String?,
    )

    /** email -> entitlement. Only tests put here; an absent entry means unpaid. */
    val entitlements: MutableMap<String, Entitlement> = ConcurrentHashMap()

    /** gateway code -> "online"/"degraded"/"unavailable"/"checking"; absent means "online". */
    val availability: MutableMap<String, String> = ConcurrentHashMap()

    /** When set and returning non-null, that response answers the request instead. */
    @Volatile
    var intercept: ((RecordedRequest) -> MockResponse?)? = null

    private class Account(var password: String? = null, var verified: Boolean = false, var code: String? = null)

    private class Device(
        val id: String,
        val email: String,
        val displayName: String,
        val publicKey: String,
        val vpnAddress: String,
        var gateway: String? = null,
    )

    private val lock = Any()
    private val random = SecureRandom()
    private val accounts = HashMap<String, Account>()
    private val lastCodes = HashMap<String, String>()
    private val tokens = HashMap<String, String>()
    private val devices = LinkedHashMap<String, Device>()
    private val tickets = HashMap<String, String>()
    private val relays = HashMap<String, MutableList<WebSocket>>()
    private var nextHost = 2
    private var started = false

    // Lazy so ApprovedGateways (whose PinnedHosts read telvavex.pinned.address once) is not
    // touched before start() has set that property.
    private val gatewayKeys: Map<String, String> by lazy {
        ApprovedGateways.all.associate { gateway ->
            // The X.509 encoding of an X25519 key ends with the raw 32-byte little-endian u-coordinate.
            val encoded = KeyPairGenerator.getInstance("X25519").generateKeyPair().public.encoded
            gateway.code to Base64.getEncoder().encodeToString(encoded.copyOfRange(encoded.size - 32, encoded.size))
        }
    }

    fun lastCode(email: String): String? = synchronized(lock) { lastCodes[email] }

    /** Starts the HTTPS server once per JVM; a taken port 443 counts as already running. */
    @Synchronized
    fun start() {
        if (started) return
        started = true
        System.setProperty("telvavex.pinned.address", "127.0.0.1")
        val held = HeldCertificate.Builder()
            .commonName("server.example")
            .addSubjectAlternativeName("server.example")
            .addSubjectAlternativeName("staging-api.gateway.example")
            .addSubjectAlternativeName("eu-api.gateway.example")
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("127.0.0.1")
            .build()
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                intercept?.invoke(request) ?: synchronized(lock) { route(request) }
        }
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory())
        try {
            server.start(InetAddress.getByName("127.0.0.1"), 443)
        } catch (alreadyRunning: BindException) {
            // Another class loader's copy serves 443 and has already set the trust store.
            server.close()
            return
        }
        val password = "control-plane"
        val trustStore = File.createTempFile("control-plane-trust", ".p12").apply { deleteOnExit() }
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("control-plane", held.certificate)
        }
        trustStore.outputStream().use { store.store(it, password.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", password)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        val method = request.method
        val body = try {
            request.body?.utf8()?.takeIf { it.isNotBlank() }?.let(::JSONObject) ?: JSONObject()
        } catch (invalid: org.json.JSONException) {
            return json(400)
        }
        when {
            method == "POST" && path == "/api/v1/auth/register" -> {
                val email = body.text("email") ?: return json(400)
                val account = accounts.getOrPut(email) { Account() }
                if (!account.verified) issueCode(email, account)
                return json(202)
            }
            method == "POST" && path == "/api/v1/auth/resend-verification" -> {
                val email = body.text("email") ?: return json(400)
                accounts[email]?.takeIf { !it.verified }?.let { issueCode(email, it) }
                return json(202)
            }
            method == "POST" && path == "/api/v1/auth/verify-email-code" -> {
                val email = body.text("email") ?: return json(400)
                val code = body.text("code") ?: return json(400)
                val password = body.text("new_password") ?: return json(400)
                val account = accounts[email]
                if (account == null || account.verified || account.code != code || password.length < 12) {
                    return json(400)
                }
                account.verified = true
                account.password = password
                account.code = null
                return json(200, JSONObject().put("access_token", newToken(email)))
            }
            method == "POST" && path == "/api/v1/auth/login" -> {
                val email = body.text("email") ?: return json(400)
                val password = body.text("password") ?: return json(400)
                val account = accounts[email]
                if (account == null || !account.verified || account.password != password) return json(401)
                return json(200, JSONObject().put("access_token", newToken(email)))
            }
            method == "GET" && path == "/api/v1/transport/wireguard" -> {
                val ticket = bearer(request)
                val deviceId = request.headers["X-Telvavex-Device"]
                if (ticket == null || deviceId == null || tickets[ticket] != deviceId) return json(401)
                return MockResponse.Builder()
                    .webSocketUpgrade(echo(deviceId))
                    .setHeader("Sec-WebSocket-Protocol", "telvavex-wg-v1")
                    .build()
            }
        }
        val token = bearer(request)
        val known = path == "/api/v1/auth/logout" || path == "/api/v1/servers" || path.startsWith("/api/v1/account/")
        if (!known) return json(404)
        val email = token?.let(tokens::get) ?: return json(401)
        val deviceAction = Regex("/api/v1/account/devices/([^/]+)/(provision|transport-ticket)").matchEntire(path)
        return when {
            method == "POST" && path == "/api/v1/auth/logout" -> {
                tokens.remove(token)
                MockResponse.Builder().code(204).build()
            }
            method == "GET" && path == "/api/v1/account/entitlement" -> {
                val entitlement = entitlements[email]?.let {
                    JSONObject()
                        .put("status", it.status)
                        .put("valid_from", it.validFrom)
                        .put("valid_until", it.validUntil ?: JSONObject.NULL)
                        .put("created_at", it.createdAt ?: JSONObject.NULL)
                }
                json(200, JSONObject().put("entitlement", entitlement ?: JSONObject.NULL))
            }
            method == "GET" && path == "/api/v1/servers" -> {
                val servers = JSONArray()
                ApprovedGateways.all.forEach {
                    servers.put(
                        JSONObject()
                            .put("code", it.code)
                            .put("region", it.region)
                            .put("availability", availability[it.code] ?: "online"),
                    )
                }
                json(200, JSONObject().put("servers", servers))
            }
            method == "GET" && path == "/api/v1/account/devices" -> {
                val list = JSONArray()
                devices.values.filter { it.email == email }.forEach { list.put(describe(it)) }
                json(200, JSONObject().put("devices", list))
            }
            method == "POST" && path == "/api/v1/account/devices" -> {
                val name = body.text("display_name") ?: return json(400)
                val key = body.text("wireguard_public_key") ?: return json(400)
                val raw = try { Base64.getDecoder().decode(key) } catch (bad: IllegalArgumentException) { null }
                if (raw?.size != 32) return json(400)
                if (devices.values.any { it.publicKey == key }) return json(409)
                val device = Device(UUID.randomUUID().toString(), email, name, key, "10.64.0.${nextHost++}/32")
                devices[device.id] = device
                json(201, describe(device))
            }
            deviceAction != null -> {
                val device = devices[deviceAction.groupValues[1]]?.takeIf { it.email == email } ?: return json(404)
                when {
                    deviceAction.groupValues[2] == "provision" && method == "POST" -> provision(device, email, body)
                    method == "POST" -> {
                        if (!entitled(email)) return json(403)
                        val bytes = ByteArray(24).also(random::nextBytes)
                        val ticket = "npt_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
                        tickets[ticket] = device.id
                        json(200, JSONObject().put("ticket", ticket))
                    }
                    method == "DELETE" && deviceAction.groupValues[2] == "transport-ticket" -> {
                        tickets.values.removeAll { it == device.id }
                        // Revoking the ticket also ends the relay sessions it opened.
                        relays.remove(device.id)?.forEach { it.close(4403, "ticket revoked") }
                        MockResponse.Builder().code(204).build()
                    }
                    else -> json(404)
                }
            }
            else -> json(404)
        }
    }

    private fun provision(device: Device, email: String, body: JSONObject): MockResponse {
        val capabilities = body.opt("client_capabilities") as? JSONArray ?: return json(400)
        val supportedArray = body.opt("supported_gateways") as? JSONArray ?: return json(400)
        val supported = (0 until supportedArray.length()).map {
            supportedArray.opt(it) as? String ?: return json(400)
        }
        if ((0 until capabilities.length()).any { capabilities.opt(it) !is String }) return json(400)
        val preferred = if (body.isNull("preferred_gateway")) {
            null
        } else {
            body.opt("preferred_gateway") as? String ?: return json(400)
        }
        if (!entitled(email)) return json(403)
        fun online(code: String) = ApprovedGateways.byCode(code) != null && (availability[code] ?: "online") == "online"
        val code = when {
            preferred != null -> preferred.takeIf { it in supported && online(it) } ?: return json(409)
            device.gateway != null -> device.gateway!!
            else -> supported.firstOrNull(::online) ?: return json(503)
        }
        val gateway = ApprovedGateways.byCode(code) ?: return json(503)
        device.gateway = code
        return json(
            200,
            JSONObject()
                .put("device_id", device.id)
                .put("desired_present", true)
                .put("vpn_address", device.vpnAddress)
                .put("gateway_code", code)
                .put("gateway_endpoint", gateway.address)
                .put("gateway_public_udp_port", ApprovedGateways.WIREGUARD_PORT)
                .put("gateway_listen_port", ApprovedGateways.WIREGUARD_PORT)
                .put("gateway_wireguard_public_key", gatewayKeys.getValue(code))
                .put("relay_host", gateway.relay?.host ?: JSONObject.NULL)
                .put("relay_address", gateway.relay?.address ?: JSONObject.NULL),
        )
    }

    /** The same validity rule the app applies to the entitlement it is shown. */
    private fun entitled(email: String): Boolean = entitlements[email]?.let {
        SubscriptionAccessPolicy.isValid(it.status, it.validFrom, it.validUntil, Instant.now())
    } == true

    private fun issueCode(email: String, account: Account) {
        val code = String.format("%06d", random.nextInt(1_000_000))
        account.code = code
        lastCodes[email] = code
        println("[control-plane] confirmation code for $email: $code")
    }

    private fun newToken(email: String): String {
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        tokens[token] = email
        return token
    }

    private fun bearer(request: RecordedRequest): String? =
        request.headers["Authorization"]?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.takeIf { it.isNotBlank() }

    private fun describe(device: Device) = JSONObject()
        .put("id", device.id)
        .put("display_name", device.displayName)
        .put("status", "active")
        .put("wireguard_public_key", device.publicKey)

    private fun JSONObject.text(name: String): String? = (opt(name) as? String)?.takeIf { it.isNotBlank() }

    private fun json(code: Int, body: JSONObject = JSONObject()) = MockResponse.Builder()
        .code(code)
        .setHeader("Content-Type", "application/json")
        .body(body.toString())
        .build()

    private fun echo(deviceId: String) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            synchronized(lock) { relays.getOrPut(deviceId) { mutableListOf() }.add(webSocket) }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            webSocket.send(bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answering the close handshake lets MockWebServer.close() finish.
            try {
                webSocket.close(code, null)
            } catch (reserved: IllegalArgumentException) {
                webSocket.close(1000, null)
            }
        }
    }
}
