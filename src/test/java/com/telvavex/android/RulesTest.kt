/*
 * Unit tests for the app's rules and small stateful helpers, run under Robolectric so that
 * SecureStateStore and WireGuardController get a Context. Each group feeds boundary values to one
 * policy and checks the result or the exception message, covering tunnel health, two-phase
 * recovery, configuration building, gateway pinning, UDP 443 trials, session renewal, relay
 * retries, subscriptions, sign-up codes, device labels, ports, response bodies and stored state.
 * Configurations are written as text from a fresh key pair, with helpers that vary the endpoint,
 * the routes and the interface lines. AndroidKeyStoreStub.install runs before each test so that
 * the store can create and read keys.
 */
package com.telvavex.android

import com.telvavex.android.ClientCapabilities.Declaration
import com.telvavex.android.TunnelHealth.*
import com.telvavex.stubs.AndroidKeyStoreStub
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair
import java.net.UnknownHostException
import java.nio.charset.CharacterCodingException
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

private const val SINGAPORE_ADDRESS = "203.0.113.10"
private const val EUROPE_ADDRESS = "203.0.113.20"
private const val SINGAPORE_RELAY = "staging-api.gateway.example"
private const val SINGAPORE = "telvavex-gw01"
private const val PINNED_ADDRESS = "telvavex.pinned.address"

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The first two approved gateways are the Singapore and Europe entries the tests compare
     * against.
     */
    private val gw1 = ApprovedGateways.all[0]
    private val gw2 = ApprovedGateways.all[1]
    private val identity = KeyPair()
    /**
     * A freshly generated public key, used as the peer key in every configuration.
     */
    private val gatewayKey = KeyPair().publicKey.toBase64()
    private val context get() = RuntimeEnvironment.getApplication()
    private val store get() = SecureStateStore(context)
    private val prefs get() = context.getSharedPreferences("vpn_state_encrypted", 0)

    @Before fun keyStore() = AndroidKeyStoreStub.install()

    /**
     * Asserts that block throws T with a message containing message; the empty default accepts any
     * message.
     */
    private inline fun <reified T : Throwable> fails(message: String = "", noinline block: () -> Any?) {
        val e = assertThrows(T::class.java) { block() }
        assertTrue(e.message, message in e.message.orEmpty())
    }

    /**
     * Builds a one-peer configuration; extra lands in the Interface section, and a null endpoint
     * leaves out the Endpoint line.
     */
    private fun configuration(peerEndpoint: String? = "$SINGAPORE_ADDRESS:51820", routes: String = "0.0.0.0/0, ::/0", extra: String = "") =
        "[Interface]\nPrivateKey = ${identity.privateKey.toBase64()}\nAddress = 10.64.0.2/32\n$extra\n" +
            "[Peer]\nPublicKey = $gatewayKey\nAllowedIPs = $routes\n" + (peerEndpoint?.let { "Endpoint = $it\n" } ?: "")

    /**
     * Appends a second peer, which each single-peer rule must reject.
     */
    private val twoPeers get() = configuration() + "[Peer]\nPublicKey = $gatewayKey\n"

    private fun parse(text: String) = Config.parse(text.reader().buffered())
    private fun endpoint(c: Config) = c.peers.single().endpoint.get().toString()

    private fun health(up: Boolean = true, at: Long = 100_000, start: Long = 0, peer: Boolean = true, handshake: Long = 0) =
        TunnelHealthPolicy.evaluate(TunnelHealthSample(up, at, start, peer, handshake), 100_000, 1_000_000)

    @Test fun `health DOWN when interface down`() = assertEquals(DOWN, health(up = false, handshake = 1_000_000))

    /**
     * A sample taken at 89_999 is 10_001 ms behind 100_000 and is UNKNOWN, while 90_000, exactly
     * 10 s behind, still counts.
     */
    @Test fun `health UNKNOWN without peer or when stale`() {
        assertEquals(UNKNOWN, health(peer = false, handshake = 1_000_000))
        assertEquals(UNKNOWN, health(at = 89_999, handshake = 1_000_000))
        assertEquals(RECENT_HANDSHAKE, health(at = 90_000, handshake = 1_000_000))
    }

    /**
     * A handshake at 820_000 is 180_000 behind 1_000_000, the oldest one still treated as recent.
     */
    @Test fun `health RECENT_HANDSHAKE within 180 s`() = assertEquals(RECENT_HANDSHAKE, health(handshake = 820_000))

    @Test fun `health STALLED after old or missing handshake`() {
        // One millisecond older stalls; with handshake 0, a start 15 s or more before 100_000, or
        // a start of -1, also stalls.
        assertEquals(STALLED, health(handshake = 819_999))
        assertEquals(STALLED, health(start = 85_000))
        assertEquals(STALLED, health(start = -1))
    }

    /**
     * A start at 85_001 is 14_999 ms before 100_000, which falls inside the 15 s wait after a
     * start.
     */
    @Test fun `health WAITING within 15 s of start`() = assertEquals(WAITING, health(start = 85_001))

    /**
     * Records the order in which callbacks run; JUnit creates a new instance for each test, so the
     * list always starts empty.
     */
    private val ran = mutableListOf<String>()

    @Test fun `two phase recovery runs both`() {
        assertTrue(TwoPhaseRecovery.run(true, { ran += "d" }, { ran += "c" }))
        assertEquals(listOf("d", "c"), ran)
    }

    /**
     * The disconnect has already run, so a failing connect is reported as false rather than
     * thrown.
     */
    @Test fun `two phase recovery failing connect gives false`() =
        assertFalse(TwoPhaseRecovery.run(true, {}, { error("x") }))

    @Test fun `two phase recovery without tunnel only connects`() {
        assertTrue(TwoPhaseRecovery.run(false, { ran += "d" }, { ran += "c" }))
        assertEquals(listOf("c"), ran)
        // Without a tunnel, the connect failure reaches the caller as the IllegalStateException
        // that error throws.
        fails<IllegalStateException> { TwoPhaseRecovery.run(false, {}, { error("x") }) }
    }

    /**
     * Builds from a complete set of provisioning fields, and a pair passed in replaces a default
     * because Map plus keeps the right-hand value.
     */
    private fun build(vararg fields: Pair<String, Any>) = WireGuardController.buildConfiguration(
        WireGuardKeys(identity.privateKey.toBase64(), identity.publicKey.toBase64()),
        JSONObject(mapOf<String, Any>(
            "vpn_address" to "10.64.0.2/32", "gateway_endpoint" to SINGAPORE_ADDRESS, "gateway_public_udp_port" to 51820,
            "gateway_listen_port" to 51820, "gateway_wireguard_public_key" to gatewayKey,
        ) + fields),
    )

    @Test fun `buildConfiguration writes parsable config`() {
        assertEquals("$SINGAPORE_ADDRESS:51820", endpoint(parse(build())))
        // An address without a prefix gets /32.
        val bare = parse(build("vpn_address" to "10.64.0.2"))
        assertEquals("10.64.0.2/32", bare.`interface`.addresses.single().toString())
    }

    @Test fun `buildConfiguration refuses bad input`() {
        // Each bad value on its own must fail with a message naming the field.
        fun refuses(message: String, k: String, vararg v: String) = v.forEach { fails<IllegalArgumentException>(message) { build(k to it) } }
        refuses("VPN address", "vpn_address", "10.64.0.300", "10.64.0/32")
        refuses("gateway address", "gateway_endpoint", "$SINGAPORE_ADDRESS x", "-gw.example", "gw.example.")
        refuses("gateway key", "gateway_wireguard_public_key", "not-a-key", "AAAA")
    }

    private val controller get() = WireGuardController.getInstance(context)

    @Test fun `withExcludedApplications writes sorted packages`() {
        // An existing IncludedApplications line is dropped, and the packages are written sorted
        // and comma separated.
        val out = controller.withExcludedApplications(configuration(extra = "IncludedApplications = x.y"), setOf("c.d", "a.b"))
        assertTrue(out, "\nExcludedApplications = a.b, c.d\n" in out && "IncludedApp" !in out)
        // An empty set removes the ExcludedApplications line.
        assertFalse("ExcludedApp" in controller.withExcludedApplications(out, emptySet()))
    }

    @Test fun `withExcludedApplications refuses bad input`() {
        fails<IllegalArgumentException>("app selection") { controller.withExcludedApplications(configuration(), setOf("a.b", "not a package")) }
        fails<IllegalArgumentException>("configuration") { controller.withExcludedApplications(twoPeers, setOf("a.b")) }
    }

    /**
     * The second argument changes which ports match: Europe on 443 matches when 443 is passed,
     * while Singapore on 443 with 51820 passed, or on an unlisted port, gives null.
     */
    @Test fun `byEndpoint honours carried ports`() = with(ApprovedGateways) {
        assertEquals(gw1, byEndpoint("$SINGAPORE_ADDRESS:51820"))
        assertEquals(gw2, byEndpoint("$EUROPE_ADDRESS:443", 443))
        assertNull(byEndpoint("$SINGAPORE_ADDRESS:443", 51820))
        assertNull(byEndpoint("$SINGAPORE_ADDRESS:1234"))
    }

    @Test fun `relayFor returns the pin`() = with(ApprovedGateways) {
        assertEquals(gw1.relay, relayFor(SINGAPORE, null, null))
        assertNull(relayFor("nope", null, null))
        // A host and address that both match the pin give the same pin back.
        assertEquals(gw1.relay, relayFor(SINGAPORE, SINGAPORE_RELAY, SINGAPORE_ADDRESS))
    }

    @Test fun `relayFor refuses mismatch or a single value`() {
        // Both values must be given and must match; a wrong host, a wrong address or either one
        // alone is refused.
        for ((h, a) in listOf("x" to SINGAPORE_ADDRESS, SINGAPORE_RELAY to EUROPE_ADDRESS, SINGAPORE_RELAY to null, null to SINGAPORE_ADDRESS))
            fails<IllegalArgumentException>("recognise") { ApprovedGateways.relayFor(SINGAPORE, h, a) }
        fails<IllegalArgumentException>("recognise") { ApprovedGateways.relayFor("nope", SINGAPORE_RELAY, SINGAPORE_ADDRESS) }
    }

    @Test fun `cloud validate refuses each violation`() {
        fun check(c: String, code: String = SINGAPORE) = CloudGatewayPolicy.validate(c, code)
        // A valid configuration, with or without excluded apps, passes without throwing.
        check(configuration())
        check(configuration(extra = "ExcludedApplications = a.b"))
        fails<IllegalArgumentException>("recognise") { check(configuration(), "nope") }
        fails<IllegalArgumentException>("unexpected") { check(configuration("$EUROPE_ADDRESS:51820")) }
        // Two /1 halves cover all of IPv4 but are not the literal default route, so they are
        // refused.
        fails<IllegalArgumentException>("default routes") { check(configuration(routes = "0.0.0.0/1, 128.0.0.0/1, ::/0")) }
        // IncludedApplications is refused, while ExcludedApplications passes above.
        fails<IllegalArgumentException>("Include-only") { check(configuration(extra = "IncludedApplications = a.b")) }
    }

    @Test fun `relayForMethod only returns the matching pin`() = with(CloudGatewayPolicy) {
        assertNull(relayForMethod(false, null, SINGAPORE))
        assertEquals(gw1.relay, relayForMethod(true, PinnedHost(SINGAPORE_RELAY, SINGAPORE_ADDRESS), SINGAPORE))
        // Asking for Singapore with Europe's pin throws, with Singapore named in the message.
        fails<SafeApiException>("Singapore") { relayForMethod(true, gw2.relay, SINGAPORE) }
    }

    @Test fun `trial available only with UDP 443`() = with(DiagnosticTrialConfiguration) {
        assertTrue(available(SINGAPORE))
        // A trial needs a gateway code and a gateway that lists UDP 443, so the copy with only
        // 51820 is refused.
        assertFalse(available(null) || available(SINGAPORE, listOf(gw1.copy(udpPorts = setOf(51820)))))
    }

    @Test fun `udp443 moves the endpoint to 443`() = with(DiagnosticTrialConfiguration) {
        // Only the endpoint port changes, and ListenPort 5000 is kept.
        val c = udp443(configuration(extra = "ListenPort = 5000"), SINGAPORE)
        assertEquals("$SINGAPORE_ADDRESS:443", endpoint(c))
        assertEquals(5000, c.`interface`.listenPort.get())
        fails<IllegalArgumentException>("assignment") { udp443(configuration("$EUROPE_ADDRESS:51820"), SINGAPORE) }
        // An endpoint that is already on 443 is refused.
        fails<IllegalArgumentException>("restricted") { udp443(configuration("$SINGAPORE_ADDRESS:443"), SINGAPORE) }
    }

    private val lease = DiagnosticTrialLease()

    @Test fun `trial lease remaining seconds round up`() {
        // remainingSeconds is null before begin.
        assertNull(lease.remainingSeconds(0))
        lease.begin(0)
        // Rounds up: at 1 ms, 89_999 ms remain and show as 90; at 89_999, 1 ms remains and shows
        // as 1; at 90_000 and later the result is 0.
        assertEquals(listOf(90L, 90L, 1L, 0L, 0L), listOf(0L, 1, 89_999, 90_000, 99_000).map(lease::remainingSeconds))
    }

    @Test fun `trial outcome keeps an observed handshake`() {
        // Runs a whole lease and returns hadRecentHandshake: true when RECENT_HANDSHAKE was seen
        // at any point, false when only other states were seen, null when nothing was observed.
        fun trial(vararg seen: TunnelHealth) = with(lease) {
            begin(0); seen.forEach(::observeHealth); finish(DiagnosticTrialEndReason.COMPLETED); outcome()!!.hadRecentHandshake
        }
        assertEquals(true, trial(RECENT_HANDSHAKE, STALLED, WAITING))
        assertEquals(false, trial(WAITING))
        assertNull(trial())
    }

    @Test fun `stale trial lease never expires`() {
        // A second begin replaces the first, so the older token never expires.
        val old = lease.begin(0)
        val current = lease.begin(0)
        assertFalse(lease.expired(old, 1_000_000) || lease.expired(current, 89_999))
        assertTrue(lease.expired(current, 90_000))
        // After invalidate, even the current token never expires.
        lease.invalidate()
        assertFalse(lease.expired(current, 1_000_000))
    }

    /**
     * saved plays the stored session, and recovery() builds a SessionRecovery over it that records
     * sign-in emails in ran and discarded sessions in discarded.
     */
    private var saved: SavedSession? = SavedSession("old", "e@x")
    private val fresh = SavedSession("new", "e@x")
    private val discarded = mutableListOf<SavedSession>()
    private fun recovery(signIn: SavedSession? = fresh, save: (SavedSession) -> Unit = { saved = it }) =
        SessionRecovery({ saved }, { ran += it; signIn }, save, { discarded += it })

    @Test fun `recover renews and saves`() {
        assertEquals("new", recovery().recover("old"))
        assertEquals(listOf("e@x"), ran)
        assertEquals(fresh, saved)
    }

    @Test fun `tokenFor maps only to the saved token`() {
        val r = recovery()
        assertEquals("old", r.tokenFor("old"))
        r.recover("old")
        // After renewal, the old token maps to the new one, and any other token maps to itself.
        assertEquals("new" to "other", r.tokenFor("old") to r.tokenFor("other"))
        saved = SavedSession("z", "e@x")
        // Once the saved session changes to z, old maps to itself again, because the renewal is no
        // longer what is saved.
        assertEquals("old", r.tokenFor("old"))
    }

    @Test fun `recover returns another caller's renewal`() {
        val r = recovery()
        r.recover("old")
        // A second recover of the same old token returns the saved renewal without signing in
        // again.
        assertEquals("new", r.recover("old"))
        assertEquals(1, ran.size)
        saved = SavedSession("z", "e@x")
        // When the saved session no longer matches the renewal, recover gives null.
        assertNull(r.recover("old"))
    }

    @Test fun `recover after failed sign-in gives null`() {
        assertNull(recovery(signIn = null).recover("old"))
        // A failed sign-in leaves the saved session untouched.
        assertEquals("old", saved!!.token)
    }

    @Test fun `recover with failed save discards and rethrows`() {
        val r = recovery(save = { throw IllegalStateException("disk") })
        fails<IllegalStateException>("disk") { r.recover("old") }
        // A session that could not be saved goes to the discard callback, and tokenFor does not
        // use it even once saved holds it.
        assertEquals(listOf(fresh), discarded)
        saved = fresh
        assertEquals("old", r.tokenFor("old"))
    }

    @Test fun `recovery eligible paths`() = with(SessionRecovery) {
        assertTrue(eligible("/api/v1/account/devices", "t") && eligible("/api/v1/servers", "t"))
        // Eligibility requires a token and excludes the login path.
        assertFalse(eligible("/api/v1/servers", null) || eligible("/api/v1/auth/login", "t"))
    }

    @Test fun `effective health stalls on closed TLS`() = with(TransportPolicy) {
        // A closed transport (false) turns RECENT_HANDSHAKE into STALLED, null leaves health as it
        // is, and an open one passes WAITING through.
        assertEquals(DOWN, effectiveHealth(DOWN, false))
        assertEquals(STALLED, effectiveHealth(RECENT_HANDSHAKE, false))
        assertEquals(RECENT_HANDSHAKE, effectiveHealth(RECENT_HANDSHAKE, null))
        assertEquals(WAITING, effectiveHealth(WAITING, true))
    }

    @Test fun `retry delays and retryable statuses`() = with(TransportPolicy) {
        // Attempt -1 gives no retry, attempt 0 waits 2 s, and attempts 5 and 9 wait 60 s.
        assertEquals(listOf(null, 2_000L, 60_000L, 60_000L), listOf(-1, 0, 5, 9).map(::retryDelayMillis))
        // No status at all, 409, 429 and the whole 5xx range are retryable.
        assertTrue(listOf(null, 409, 429, 500, 599).all(::retryableHttp))
        assertFalse(listOf(400, 404, 499, 600).any(::retryableHttp))
        // Close codes 1000, 1002 and 4408 end without a retry.
        assertTrue(listOf(1001, 1006, 1011, 1012, 1013, 4409).all(::retryableClose))
        assertFalse(listOf(1000, 1002, 4408).any(::retryableClose))
    }

    @Test fun `automatic relay due only when all conditions hold`() {
        // good holds the one flag combination that makes a relay switch due; flipping any single
        // flag, or any health other than STALLED, must turn it off.
        val good = booleanArrayOf(true, false, true, false, false, true, true, false)
        fun due(b: BooleanArray, h: TunnelHealth = STALLED) =
            TransportPolicy.automaticRelayDue(b[0], b[1], b[2], h, b[3], b[4], b[5], b[6], b[7])
        assertTrue(due(good))
        for (i in good.indices) assertFalse("flag $i", due(good.copyOf().also { it[i] = !it[i] }))
        for (h in listOf(DOWN, WAITING, RECENT_HANDSHAKE, UNKNOWN)) assertFalse(due(good, h))
    }

    @Test fun `valid device id is a UUID`() {
        val id = "0123abcd-ABCD-4def-8123-0123456789ab"
        assertTrue(TransportPolicy.validDeviceId(id))
        // One character short, one extra character or a leading extra character all fail.
        assertFalse(listOf(id.dropLast(1), id + "0", "x$id").any(TransportPolicy::validDeviceId))
    }

    @Test fun `subscription valid only inside its window`() {
        fun valid(from: String, until: String?, status: String = "active") = SubscriptionAccessPolicy
            .isValid(status, "2025-$from", until?.let { "2025-$it" }, Instant.parse("2025-06-01T00:00:00Z"))
        // At the fixed instant 2025-06-01T00:00:00Z, a start at that instant counts, an end at
        // that instant does not, and a null end leaves the window open.
        assertTrue(valid("06-01T00:00:00Z", "06-01T00:00:01Z") && valid("01-01T00:00:00Z", null))
        assertFalse(valid("01-01T00:00:00Z", null, "cancelled"))
        assertFalse(valid("06-01T00:00:01Z", null))
        assertFalse(valid("01-01T00:00:00Z", "06-01T00:00:00Z"))
        // A date without a time is refused.
        assertFalse(valid("01-01", null))
    }

    @Test fun `signup code submit and link fallback`() = with(SignupCodePolicy) {
        val password = "a".repeat(12)
        assertEquals(listOf("123456", "12", ""), listOf("12-34 5a6789", "1\u06602", null).map(::normalizeCode))
        assertTrue(canSubmit("123456", password))
        // Five digits, or an 11-character password, blocks submission.
        assertFalse(canSubmit("12345", password) || canSubmit("123456", password.drop(1)))
        assertTrue(shouldFallBackToLink(404) && shouldFallBackToLink(503))
        assertFalse(shouldFallBackToLink(500) || shouldFallBackToLink(null))
    }

    @Test fun `resend wait floors elapsed seconds`() = with(SignupCodePolicy) {
        val cases = listOf(null to 5L, 10_000L to 11_500L, 10_000L to 1_000L, 0L to 60_000L, 0L to 600_000L)
        // Sent at 10_000 and read at 11_500, 1.5 s floors to 1, leaving 59; a clock at 1_000,
        // before the send, gives the full 60; null, or 60 s or more, gives 0.
        assertEquals(listOf(0L, 59L, 60L, 0L, 0L), cases.map { resendWaitSeconds(it.first, it.second) })
    }

    @Test fun `device label cleans maker and model`() = with(DeviceLabelPolicy) {
        // Values of 'unknown' in any case are dropped.
        assertEquals("Android device", modelName("unknown", "UNKNOWN"))
        assertEquals("Samsung Android device", modelName("samsung", null))
        // A model that already starts with the maker is not prefixed again, and the maker is
        // capitalised otherwise.
        assertEquals("ABC 5", modelName("abc", "ABC 5"))
        assertEquals("Lg X1", modelName("lg", "X1"))
        // Control characters become spaces, runs collapse, and the trailing space is trimmed.
        assertEquals("Go o Pix el 8", modelName("Go\no", "Pix\u0000el\t\t 8 "))
        // The enrollment name joins the model and the trimmed release with ' · Android '.
        assertEquals("Pixel · Android 15", enrollmentName(null, "Pixel", " 15\n"))
    }

    @Test fun `device resume needs one match and canonical UUID`() = with(DeviceResumePolicy) {
        val id = "123e4567-e89b-12d3-a456-426614174000"
        fun dev(i: String, s: String = "active", k: String = "K") = CustomerDevice(i, "d", s, k)
        // Revoked devices and devices with other keys are ignored, leaving one match.
        assertEquals(id, activeDeviceId(listOf(dev(id), dev("r", "revoked"), dev("o", k = "L")), "K"))
        // Two active devices with key K give null rather than a pick.
        assertNull(activeDeviceId(listOf(dev(id), dev("b")), "K"))
        assertEquals("/api/v1/account/devices/$id/provision", provisionPath(id))
        // Ids that are not UUIDs are refused before any path is built, including a traversal
        // string.
        for (bad in listOf("1-2-3-4-5", "../x", "")) fails<IllegalStateException>("device") { provisionPath(bad) }
    }

    @Test fun `provisioning port prefers public port`() {
        // The public port 443 wins over the listen port 51820.
        assertEquals(443, ProvisioningPortPolicy.select(443, 51820))
        assertEquals(51820, ProvisioningPortPolicy.select(null, 51820L))
        // A string, 0, 65536, both null, and 4294967376, which is 2^32 plus 80 and so must not
        // wrap into a valid port, are all refused.
        for ((p, l) in listOf("443" to 51820, 0 to 51820, 65536 to 1, 4294967376L to 1, null to null))
            fails<IllegalArgumentException>("VPN port") { ProvisioningPortPolicy.select(p, l) }
    }

    @Test fun `bounded body limits size and requires UTF-8`() {
        fun read(b: ByteArray) = BoundedApiBody.read(b.inputStream())
        // Exactly 1_048_576 bytes are accepted, and one more fails.
        val max = ByteArray(1_048_576) { 97 }
        assertEquals(1_048_576, read(max).length)
        fails<IllegalStateException>("too large") { read(max + 1) }
        // -61 is a UTF-8 lead byte that needs a continuation byte, and 40 is not one, so decoding
        // fails.
        fails<CharacterCodingException> { read(byteArrayOf(-61, 40)) }
    }

    @Test fun `ipv4 literal and pinned host resolver`() {
        // 203 as a signed byte is -53.
        assertArrayEquals(byteArrayOf(-53, 0, 113, 10), Ipv4Literal.bytes(SINGAPORE_ADDRESS))
        // Leading zeros, octets over 255 and three-part addresses are refused.
        for (bad in listOf("01.2.3.4", "256.1.1.1", "1.2.3")) fails<IllegalArgumentException> { Ipv4Literal.bytes(bad) }
        // clearProperty returns the earlier value, so the finally block can restore it.
        val prior = System.clearProperty(PINNED_ADDRESS)
        try { // stubs set it
            val dns = PinnedHost("a.example", SINGAPORE_ADDRESS).dns
            assertEquals(SINGAPORE_ADDRESS, dns.lookup("a.example").single().hostAddress)
            // The resolver answers only for its own host.
            fails<UnknownHostException> { dns.lookup("b.example") }
            fails<IllegalArgumentException> { PinnedHost("a.example", "203.0.113.010") }
        } finally { prior?.let { System.setProperty(PINNED_ADDRESS, it) } }
    }

    @Test fun `device keys round trip`() {
        val k = store.wireGuardKeys()
        // A second call returns the stored keys rather than new ones.
        assertEquals(k, store.wireGuardKeys())
        // The public key must derive from the stored private key.
        assertEquals(k.publicKey, KeyPair(Key.fromBase64(k.privateKey)).publicKey.toBase64())
    }

    @Test fun `half-stored or mismatched identity throws`() {
        store.wireGuardKeys()
        // Removing only public_key leaves a half-stored identity.
        prefs.edit().remove("public_key").commit()
        fails<IllegalStateException>("incomplete") { store.wireGuardKeys() }
        // The private write method stores a different public key, so the pair no longer matches.
        SecureStateStore::class.java.getDeclaredMethod("write", String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(store, "public_key", gatewayKey)
        fails<IllegalStateException>("inconsistent") { store.existingWireGuardKeys() }
    }

    @Test fun `gateway code session and credentials`() = with(store) {
        // Codes are trimmed, and a space inside a code is refused.
        saveGatewayCode(" eu-1 ")
        assertEquals("eu-1", gatewayCode())
        fails<IllegalArgumentException>("server") { saveGatewayCode("eu 1") }
        // Saving a session clears the expired marker.
        markSessionExpired("e@x")
        saveSession("tok", "e@x")
        assertEquals(SavedSession("tok", "e@x"), savedSession())
        assertNull(expiredSessionEmail())
        saveCredentials("e@x", "secret")
        assertEquals(SavedCredentials("e@x", "secret"), savedCredentials())
        // A blank password is refused.
        fails<IllegalArgumentException> { saveCredentials("e@x", " ") }
    }

    @Test fun `transport choice manual and automatic`() = with(store) {
        // Each pair reads as useTls and automatic, and the default is direct UDP chosen
        // automatically.
        fun mode(step: () -> Unit = {}) = step().let { useTlsTransport() to automaticTransport() }
        assertEquals(false to true, mode())
        assertEquals(true to true, mode { saveAutomaticRelay() })
        assertEquals(true to false, mode { saveTransportChoice(true) })
        // An automatic switch is refused once a method was picked manually, and null returns to
        // automatic.
        fails<IllegalStateException> { saveAutomaticRelay() }
        assertEquals(false to false, mode { saveTransportChoice(false) })
        fails<IllegalStateException> { saveAutomaticRelay() }
        assertEquals(false to true, mode { saveTransportChoice(null) })
    }

    @Test fun `public metadata from saved config`() = with(ConnectionPublicMetadata) {
        val m = fromSaved(configuration(routes = "::/0, 10.0.0.0/8, 0.0.0.0/0", extra = "ExcludedApplications = a.b, c.d"))
        assertEquals(ConnectionPublicMetadata("$SINGAPORE_ADDRESS:51820", "0.0.0.0/0, 10.0.0.0/8, ::/0", 2), m)
        assertEquals("not configured", fromSaved(configuration(null)).endpoint)
        // Two peers are refused.
        fails<IllegalArgumentException> { fromSaved(twoPeers) }
    }

    @Test fun `location tap decisions follow their priority`() {
        fun tap(online: Boolean = true, assigned: String? = SINGAPORE, signedIn: Boolean = true, busy: Boolean = false, up: Boolean = true, healthy: Boolean = false) =
            LocationTapPolicy.decide(online, SINGAPORE, assigned, signedIn, busy, up, healthy)
        // Priority runs unavailable, busy, sign-in, already connected, recover, switch, connect,
        // so each case sets only the conditions that beat the ones below it.
        assertEquals(LocationTap.UNAVAILABLE, tap(online = false, signedIn = false, busy = true))
        assertEquals(LocationTap.BUSY, tap(signedIn = false, busy = true))
        assertEquals(LocationTap.SIGN_IN, tap(signedIn = false))
        assertEquals(LocationTap.ALREADY_CONNECTED, tap(healthy = true))
        assertEquals(LocationTap.RECOVER, tap())
        assertEquals(LocationTap.SWITCH, tap(assigned = null))
        assertEquals(LocationTap.CONNECT, tap(up = false))
    }

    @Test fun `client capabilities declared or not`() = with(ClientCapabilities) {
        assertEquals(Declaration(listOf("multi_gateway_v1"), listOf(SINGAPORE, "telvavex-gw02")), declared())
        // declared(false) gives empty capability and gateway lists.
        assertEquals(Declaration(emptyList(), emptyList()), declared(false))
    }
}
