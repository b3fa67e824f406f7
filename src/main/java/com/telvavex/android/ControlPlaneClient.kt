/*
 * Sends JSON requests to a fixed control-plane server for sign-in, subscription details, server
 * status, device registration and provisioning, and transport tickets. Every public call goes
 * through request, which may swap the bearer token through SessionRecovery and retries once after
 * a 401. It then calls requestOnce, which builds the call on a cached OkHttp client bound to a
 * non-VPN network. requestOnce turns every network, status and parsing failure into a
 * SafeApiException with user-facing text and accepts only a body that is exactly one JSON object.
 * The cached client and the network it was built for are shared state guarded by @Synchronized,
 * and a change of network rebuilds the client.
 */
package com.telvavex.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.JsonReader
import android.util.JsonToken
import java.io.IOException
import java.io.StringReader
import java.nio.charset.CharacterCodingException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal class ControlPlaneClient(context: Context) {
    /**
     * Paths are appended to this base by plain string concatenation in requestOnce, so every path
     * passed in starts with a slash.
     */
    private val baseUrl = PinnedServer.BASE_URL
    private val manager =
            context.applicationContext.getSystemService(ConnectivityManager::class.java)
    /**
     * Valid only while physicalNetwork still returns cachedNetwork; both fields are read and
     * written only inside the synchronized client and closeConnections methods.
     */
    private var cachedClient: OkHttpClient? = null
    private var cachedNetwork: Network? = null
    /**
     * When null, request presents the caller's token unchanged and any 401 is rethrown to the
     * caller.
     */
    var sessionRecovery: SessionRecovery? = null

    // First non-VPN network with validated internet access, so API traffic bypasses the tunnel.
    private fun physicalNetwork(): Network? =
            try {
                // Takes the first match in allNetworks order; if none qualifies, the result is
                // null and client falls back to the default socket factory and routing.
                manager.allNetworks.firstOrNull { network ->
                    val capabilities = manager.getNetworkCapabilities(network) ?: return@firstOrNull false
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                }
            } catch (error: SecurityException) {
                // A SecurityException from the connectivity service is treated as no usable
                // network, so requests use default routing rather than failing.
                null
            }

    /**
     * Synchronized so that concurrent callers cannot build two clients or leave cachedClient and
     * cachedNetwork out of step.
     */
    @Synchronized
    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
    private fun client(): OkHttpClient {
        val network = physicalNetwork()
        // Reuse happens only when the network is unchanged; two nulls also compare equal, so a
        // client built without a network binding is reused while no physical network is found.
        cachedClient
                ?.takeIf { network == cachedNetwork }
                ?.let { return it }
        // The old client is about to be replaced, so its idle pooled connections on the previous
        // network are closed first.
        cachedClient?.connectionPool?.evictAll()

        val builder = OkHttpClient.Builder()
        // Binding sockets to the physical network keeps API traffic off the tunnel; with a null
        // network the default socket factory stays in place.
        network?.let { builder.socketFactory(it.socketFactory) }

        // Redirects and silent retries are turned off, so every failure surfaces as an exception;
        // the pool keeps at most 2 idle connections for 30 seconds.
        val client =
                builder.dns(PinnedServer.dns)
                        .connectionPool(ConnectionPool(2, 30, TimeUnit.SECONDS))
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .retryOnConnectionFailure(false)
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS)
                        .writeTimeout(15, TimeUnit.SECONDS)
                        .build()
        cachedClient = client
        cachedNetwork = network
        return client
    }

    /**
     * The response body is ignored, and failures propagate as SafeApiException from request.
     */
    fun requestConfirmation(email: String) {
        request(
                method = "POST",
                path = "/api/v1/auth/register",
                payload = JSONObject().put("email", email)
        )
    }

    @Throws(JSONException::class)
    fun resendConfirmation(email: String) {
        request(
                "POST",
                "/api/v1/auth/resend-verification",
                payload = JSONObject().put("email", email)
        )
    }

    /**
     * Returns the access token; only a 400 from the server is reworded here.
     */
    fun verifyEmailCode(email: String, code: String, newPassword: String): String {
        val response =
                try {
                    request(
                            "POST",
                            "/api/v1/auth/verify-email-code",
                            payload =
                                    JSONObject()
                                            .put("email", email)
                                            .put("code", code)
                                            .put("new_password", newPassword)
                    )
                } catch (error: SafeApiException) {
                    // The 400 status is kept on the new exception, so callers can still branch on
                    // httpStatus.
                    if (error.httpStatus == 400) {
                        throw SafeApiException(
                                "That code didn't work. Check the latest email, or send a new code.",
                                httpStatus = 400
                        )
                    }
                    throw error
                }
        // optString yields an empty string for a missing key, so a missing or blank token is
        // reported as an incomplete response.
        return response.optString("access_token").takeIf { it.isNotBlank() }
                ?: throw SafeApiException("The service returned an incomplete sign-in response.")
    }

    fun login(email: String, password: String): String {
        val response =
                request(
                        method = "POST",
                        path = "/api/v1/auth/login",
                        payload = JSONObject().put("email", email).put("password", password)
                )
        return response.optString("access_token").takeIf { it.isNotBlank() }
                ?: throw SafeApiException("The service returned an incomplete sign-in response.")
    }

    /**
     * Returns null when the response carries no entitlement object; status and valid_from are
     * required and a blank value in either fails the call.
     */
    fun entitlement(token: String): CustomerEntitlement? {
        val entitlement =
                request("GET", "/api/v1/account/entitlement", token).optJSONObject("entitlement")
                        ?: return null
        val status =
                entitlement.optString("status").takeIf { it.isNotBlank() }
                        ?: throw SafeApiException("The service returned incomplete subscription details.")
        val validFrom =
                entitlement.optString("valid_from").takeIf { it.isNotBlank() }
                        ?: throw SafeApiException("The service returned incomplete subscription details.")
        return CustomerEntitlement(
                status = status,
                validFrom = validFrom,
                validUntil = entitlement.optString("valid_until").takeUnless { entitlement.isNull("valid_until") },
                createdAt = entitlement.optString("created_at").takeIf {
                    !entitlement.isNull("created_at") && it.isNotBlank()
                }
        )
    }

    /**
     * Entries that are not JSON objects are skipped, but a single object with a blank code or
     * region fails the whole list.
     */
    fun customerServers(token: String): List<CustomerServerStatus> {
        val servers = request("GET", "/api/v1/servers", token).optJSONArray("servers")
                ?: throw SafeApiException("The service returned an incomplete server-status response.")
        return buildList {
            for (index in 0 until servers.length()) {
                val server = servers.optJSONObject(index) ?: continue
                val code =
                        server.optString("code").takeIf { it.isNotBlank() }
                                ?: throw SafeApiException("The service returned an incomplete server entry.")
                val region =
                        server.optString("region").takeIf { it.isNotBlank() }
                                ?: throw SafeApiException("The service returned an incomplete server entry.")
                val availability = server.optString("availability")
                // A missing availability reads as an empty string, which is not in the allowed set
                // and so fails with the unknown-status error.
                if (availability !in setOf("online", "degraded", "unavailable", "checking")) {
                    throw SafeApiException("The service returned an unknown server status.")
                }
                add(CustomerServerStatus(code, region, availability))
            }
        }
    }

    /**
     * id, display_name and status are required for every object entry, while the public key is
     * optional and becomes an empty string when absent.
     */
    @Throws(SafeApiException::class)
    fun customerDevices(token: String): List<CustomerDevice> {
        val devices =
                request("GET", "/api/v1/account/devices", token)
                        .optJSONArray("devices")
                        ?: throw SafeApiException("The service returned an incomplete device list.")
        return buildList {
            for (index in 0 until devices.length()) {
                val device = devices.optJSONObject(index) ?: continue
                val id =
                        device.optString("id").takeIf { it.isNotBlank() }
                                ?: throw SafeApiException("The service returned an incomplete device entry.")
                val name =
                        device.optString("display_name").takeIf { it.isNotBlank() }
                                ?: throw SafeApiException("The service returned an incomplete device entry.")
                val status =
                        device.optString("status").takeIf { it.isNotBlank() }
                                ?: throw SafeApiException("The service returned an incomplete device entry.")
                add(
                        CustomerDevice(
                                id = id,
                                displayName = name,
                                status = status,
                                wireGuardPublicKey = device.optString("wireguard_public_key")
                        )
                )
            }
        }
    }

    /**
     * Creates the device and provisions it; a 409 conflict on creation is resolved by looking up
     * the existing active device with the same public key.
     */
    fun registerAndProvision(
        token: String,
        displayName: String,
        publicKey: String,
        preferredGateway: String? = null
    ): JSONObject {
        val deviceId =
                try {
                    request(
                                    method = "POST",
                                    path = "/api/v1/account/devices",
                                    token = token,
                                    payload =
                                            JSONObject()
                                                    .put("display_name", displayName)
                                                    .put("wireguard_public_key", publicKey)
                            )
                            .optString("id")
                            .takeIf { it.isNotBlank() }
                            ?: throw SafeApiException(
                                    "The service returned an incomplete device response."
                            )
                } catch (error: SafeApiException) {
                    // Only 409 leads to the resume path; any other status or message is rethrown
                    // unchanged.
                    if (error.httpStatus != 409) throw error
                    findExistingDevice(token, publicKey)
                            ?: throw SafeApiException(
                                    "That device identity already exists but could not be resumed safely."
                            )
                }
        // Both the newly created and the resumed device id reach the same provisioning step.
        return provisionDevice(token, deviceId, preferredGateway)
    }

    /**
     * Skips the create call entirely and fails when the account has no active device matching this
     * public key.
     */
    @Throws(SafeApiException::class, JSONException::class)
    fun provisionExistingDevice(
        token: String,
        publicKey: String,
        preferredGateway: String? = null
    ): JSONObject = provisionDevice(
            token,
            findExistingDevice(token, publicKey)
                    ?: throw SafeApiException(
                            "This account no longer owns an active device with this phone's identity."
                    ),
            preferredGateway
    )

    @Throws(SafeApiException::class, JSONException::class)
    private fun provisionDevice(
        token: String,
        deviceId: String,
        preferredGateway: String? = null
    ): JSONObject {
        // provisionPath validates the id; its IllegalStateException is turned into a service
        // error, so a bad id from the server never builds a request path.
        val path =
                try {
                    DeviceResumePolicy.provisionPath(deviceId)
                } catch (error: IllegalStateException) {
                    throw SafeApiException("The service returned an invalid device identifier.")
                }

        val capabilities = ClientCapabilities.declared()
        val gateway = preferredGateway?.takeIf { it.isNotBlank() }
        val response =
                try {
                    request(
                            "POST",
                            path,
                            token,
                            JSONObject().apply {
                                // Capability and gateway lists are sent only together and only
                                // when at least one capability is declared, so the body can be
                                // just {} or hold only a preferred gateway.
                                if (capabilities.capabilities.isNotEmpty()) {
                                    put("client_capabilities", JSONArray(capabilities.capabilities))
                                    put(
                                            "supported_gateways",
                                            JSONArray(capabilities.supportedGateways)
                                    )
                                }
                                if (gateway != null) put("preferred_gateway", gateway)
                            }
                    )
                } catch (error: SafeApiException) {
                    // A 409 counts as a refused gateway only when a gateway was requested; without
                    // one, the plain 409 error propagates.
                    if (gateway != null && error.httpStatus == 409) {
                        throw GatewayChoiceRefusedException()
                    }
                    throw error
                }
        // The server must echo the same device id and set desired_present to true, otherwise
        // provisioning is treated as failed.
        if (
                response.optString("device_id") != deviceId ||
                        !response.optBoolean("desired_present")
        ) {
            throw SafeApiException("The service did not confirm this device's VPN access.")
        }
        // optString also matches a numeric device_id, so this put stores the value back in the
        // string form the caller passed in.
        response.put("device_id", deviceId)
        return response
    }

    @Throws(SafeApiException::class)
    private fun findExistingDevice(token: String, publicKey: String): String? =
            DeviceResumePolicy.activeDeviceId(customerDevices(token), publicKey)

    /**
     * The finally block evicts pooled connections even when the logout request itself fails.
     */
    fun logout(token: String) {
        try {
            request(method = "POST", path = "/api/v1/auth/logout", token = token)
        } finally {
            closeConnections()
        }
    }

    /**
     * Only idle pooled connections are closed; the client itself stays cached and is reused by the
     * next request on the same network.
     */
    @Synchronized
    fun closeConnections() {
        cachedClient?.connectionPool?.evictAll()
    }

    @Throws(SafeApiException::class)
    fun transportTicket(token: String, deviceId: String): String {
        // require throws IllegalArgumentException before any network call, so only an id accepted
        // by TransportPolicy is placed into the URL path.
        require(TransportPolicy.validDeviceId(deviceId))
        val ticket =
                request(
                                "POST",
                                "/api/v1/account/devices/$deviceId/transport-ticket",
                                token
                        )
                        .optString("ticket")
        // matches needs the whole string to fit, so e.g. "npt_" followed by 19 allowed characters
        // is rejected, and a missing ticket reads as an empty string and fails too.
        if (!Regex("npt_[A-Za-z0-9_-]{20,500}").matches(ticket)) {
            throw SafeApiException("The service returned an incomplete connection response.")
        }
        return ticket
    }

    fun revokeTransportTicket(token: String, deviceId: String) {
        require(TransportPolicy.validDeviceId(deviceId))
        request("DELETE", "/api/v1/account/devices/$deviceId/transport-ticket", token)
    }

    /**
     * Central entry point: paths that SessionRecovery deems ineligible get a single attempt, while
     * eligible ones may have their token swapped and be retried once.
     */
    private fun request(
        method: String,
        path: String,
        token: String? = null,
        payload: JSONObject? = null
    ): JSONObject {
        // Ineligible calls, including unauthenticated ones, go straight through with the token
        // exactly as given.
        if (!SessionRecovery.eligible(path, token)) {
            return requestOnce(method, path, token, payload)
        }
        // The !! relies on eligible returning true only for a non-null token; a null here would
        // throw NullPointerException.
        var presentedToken = token!!
        // A newer token known to SessionRecovery replaces the caller's one before the first
        // attempt.
        sessionRecovery?.tokenFor(presentedToken)?.let { presentedToken = it }
        try {
            return requestOnce(method, path, presentedToken, payload)
        } catch (error: SafeApiException) {
            if (error.httpStatus != 401) throw error
            // Retries exactly once with the recovered token, so a second 401 propagates; with no
            // recovery or no recovered token the original 401 is rethrown.
            val recovered = sessionRecovery?.recover(presentedToken) ?: throw error
            return requestOnce(method, path, recovered, payload)
        }
    }

    private fun requestOnce(
        method: String,
        path: String,
        token: String?,
        payload: JSONObject?
    ): JSONObject {
        val client = client()
        // OkHttp requires a body for POST, so a POST without payload sends an empty one, while GET
        // and DELETE without payload send none.
        val body =
                payload?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType())
                        ?: if (method == "POST") ByteArray(0).toRequestBody(null) else null
        val request =
                Request.Builder()
                        .url(baseUrl + path)
                        .method(method, body)
                        .header("Accept", "application/json")
                        .apply { token?.let { header("Authorization", "Bearer $it") } }
                        .build()

        // Transport failures while executing the call are reported as a connectivity message
        // without any HTTP status.
        val response =
                try {
                    client.newCall(request).execute()
                } catch (error: IOException) {
                    throw SafeApiException(
                            "Could not reach 49. Check your internet connection and try again."
                    )
                } catch (error: JSONException) {
                    throw SafeApiException("The service returned an invalid response.")
                }

        val text =
                try {
                    // use closes the response on every path, including the non-success throw
                    // below.
                    response.use {
                        if (!response.isSuccessful) {
                            // Non-2xx responses carry their status code, and the message depends
                            // on whether a token was sent; e.g. 401 with a token means an expired
                            // session, 401 without one means bad credentials.
                            throw SafeApiException(
                                    messageForStatus(response.code, token != null),
                                    httpStatus = response.code
                            )
                        }

                        try {
                            // An IllegalStateException from BoundedApiBody is reported as an
                            // oversized response, and a CharacterCodingException as an invalid
                            // one.
                            response.body.byteStream().use { BoundedApiBody.read(it) }
                        } catch (error: IllegalStateException) {
                            throw SafeApiException("The service response was too large.")
                        } catch (error: CharacterCodingException) {
                            throw SafeApiException("The service returned an invalid response.")
                        }
                    }
                } catch (error: SafeApiException) {
                    // Caught first so that the status-coded exception above passes through
                    // unchanged instead of being turned into the generic connectivity error by the
                    // IOException handler.
                    throw error
                } catch (error: IOException) {
                    throw SafeApiException(
                            "Could not reach 49. Check your internet connection and try again."
                    )
                }
        // A blank body becomes an empty object, so callers' optString calls see empty strings and
        // raise their own incomplete-response errors.
        if (text.isBlank()) return JSONObject()
        // Strictly validate that the body is exactly one JSON object before parsing it.
        try {
            // Non-lenient streaming pass that rejects arrays, bare values and anything after the
            // closing brace before org.json parses the text.
            JsonReader(StringReader(text)).use { reader ->
                reader.isLenient = false
                if (reader.peek() != JsonToken.BEGIN_OBJECT) throw IOException()
                reader.beginObject()
                while (reader.hasNext()) {
                    reader.nextName()
                    reader.skipValue()
                }
                reader.endObject()
                // Trailing content fails here, e.g. "{}{}" reaches a second BEGIN_OBJECT instead
                // of END_DOCUMENT.
                if (reader.peek() != JsonToken.END_DOCUMENT) throw IOException()
            }
        } catch (error: IOException) {
            throw SafeApiException("The service returned an invalid response.")
        } catch (error: IllegalStateException) {
            throw SafeApiException("The service returned an invalid response.")
        }
        // Second parse produces the returned object; nextClean returns the zero character only
        // when nothing but whitespace follows the value.
        return try {
            val tokener = JSONTokener(text)
            val value = tokener.nextValue()
            if (value !is JSONObject || tokener.nextClean() != 0.toChar()) {
                throw SafeApiException("The service returned an invalid response.")
            }
            value
        } catch (error: JSONException) {
            throw SafeApiException("The service returned an invalid response.")
        }
    }

    /**
     * Maps an HTTP status to user-facing text; any status from 500 to 599 shares one message, and
     * any unmapped status shows its number.
     */
    private fun messageForStatus(status: Int, authenticatedRequest: Boolean): String =
            when (status) {
                401 ->
                        if (authenticatedRequest) {
                            "Your sign-in session has expired. Please sign in again."
                        } else {
                            "Email or password is incorrect, or the account is not confirmed yet."
                        }
                403 -> "An active subscription is required before a device can be connected."
                404 -> "This service action is not available. Please update the app or contact support."
                409 -> "This device identity is already registered. Trying to resume it."
                429 -> "Too many attempts. Wait a little and try again."
                in 500..599 -> "49 is temporarily unavailable. Try again shortly."
                else -> "The request could not be completed (HTTP $status)."
            }
}
