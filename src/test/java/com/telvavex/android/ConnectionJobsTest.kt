/*
 * Covers the connection flows on top of JobTest: phone set-up, VPN consent, connecting and
 * disconnecting, location changes, the HTTPS relay, per-app bypass, the UDP 443 test and
 * TunnelLifetimeService. Tests read the tunnel state from the process-wide WireGuardController and
 * from the power button, and they advance time by idling Robolectric's main looper. The last two
 * tests drive TlsDatagramTransport directly, from a local UDP socket. The @Before hook makes
 * VpnService.prepare report that consent is already given, so only the consent test sees the
 * system request.
 */
package com.telvavex.android

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.widget.CheckBox
import com.telvavex.stubs.ControlPlaneStub
import com.wireguard.android.backend.Tunnel
import mockwebserver3.MockResponse
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledThreadPoolExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class ConnectionJobsTest : JobTest() {
    @Before
    fun consentAlreadyGiven() = ShadowVpnService.setPrepareResult(null)

    private fun up() = controller.state() == Tunnel.State.UP

    private fun connect() {
        power().performClick()
        // Waiting for an Endpoint line as well makes sure the status lines describe the running
        // tunnel before any assertion reads them.
        waitFor("the tunnel") { up() && status().contains("Endpoint") }
    }

    /** Runs the screen's one-second tick for [seconds] of clock time. */
    private fun tickFor(seconds: Long, done: () -> Boolean) = waitFor("$seconds s of ticks") {
        // Each pass advances the main looper clock by one second, and waitFor allows at most 500
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        done()
    }

    private fun chooseRelay() {
        tap("Settings")
        tap("HTTPS relay")
        tap("Back")
        // Picking the relay in settings is a manual choice, which the store records as TLS on.
        assertTrue(store.useTlsTransport())
    }

    @Test
    fun `sets this phone up and saves the checked assignment`() {
        setUpPhone()
        assertEquals("telvavex-gw01", store.gatewayCode())
        // The transport device id must pass TransportPolicy.validDeviceId, which RulesTest shows
        // accepts only UUIDs.
        assertTrue(TransportPolicy.validDeviceId(store.transportDeviceId()!!))
        assertTrue(store.tunnelConfiguration()!!.contains("Endpoint = 203.0.113.10:51820"))
        waitForText("Devices on this account: 1")
        assertTrue(power().isEnabled)
    }

    @Test
    fun `asks for VPN consent, connects, shows the details and disconnects`() {
        setUpPhone()
        // A non-null prepare result means consent is still needed, so the click must start that
        // intent and leave the tunnel down.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        power().performClick()
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.net.vpn.CONSENT", consent.intent.action)
        assertFalse(up())
        // Clearing the result before replying means the prepare call that follows the result
        // passes.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        waitFor("the tunnel") { up() && status().contains("Endpoint") }
        // Active with a warning means the tunnel is up but no handshake has been verified yet.
        assertTrue(power().active && power().warning)
        assertEquals("Connected, not verified", power().stateDescription)
        // status() is passed as the assertion message, so a failure shows the actual text.
        assertTrue(status(), status().contains("Direct UDP\nEndpoint 203.0.113.10:51820 · Routes 0.0.0.0/0, ::/0 · Apps bypassing 0"))
        power().performClick()
        waitFor("the disconnect") { !up() && status().startsWith("Disconnected") }
        assertFalse(power().active)
    }

    @Test
    fun `a location tap moves the phone, and refused or unavailable ones keep it`() {
        setUpPhone()
        connect()
        tap("Europe · online")
        waitForText("Moved to Europe.")
        assertEquals("telvavex-gw02", store.gatewayCode())
        assertTrue(up() && status().contains("Endpoint 203.0.113.20:51820"))
        // availability overrides the state the service reports for one location, and a pause and
        // resume reloads the list.
        ControlPlaneStub.availability["telvavex-gw01"] = "unavailable"
        screen.pause().resume()
        waitForText("Singapore · unavailable")
        // An unavailable location is refused with a message on screen, and a degraded one ends in
        // GatewayChoiceRefusedException's message; in both cases the assignment and the tunnel
        // stay on Europe.
        tap("Singapore · unavailable")
        assertTrue(find<android.view.View>("Singapore is not available right now.") != null)
        ControlPlaneStub.availability["telvavex-gw01"] = "degraded"
        screen.pause().resume()
        waitForText("Singapore · degraded")
        tap("Singapore · degraded")
        waitForText(GatewayChoiceRefusedException().message!!)
        assertEquals("telvavex-gw02", store.gatewayCode())
        assertTrue(up())
    }

    @Test
    fun `a tap on the assigned location recovers an unverified tunnel`() {
        setUpPhone()
        connect()
        // Tapping the already assigned location while the tunnel is unverified gives RECOVER,
        // matching the LocationTapPolicy test in RulesTest.
        tap("Singapore · online")
        waitForText("Reconnected to Singapore.")
        assertTrue(up())
    }

    @Test
    fun `connects through the HTTPS relay when it is chosen`() {
        setUpPhone()
        chooseRelay()
        connect()
        assertTrue(controller.relayRunning())
        assertTrue(status(), status().contains("TLS transport open · handshake checked separately\nEndpoint 203.0.113.10:51820"))
    }

    @Test
    fun `switches to the relay when UDP never reaches the gateway`() {
        setUpPhone()
        connect()
        assertFalse(controller.relayRunning())
        // Without a handshake over direct UDP, up to 30 s of ticks are allowed for the automatic
        // switch, after which the store marks the relay as chosen automatically.
        tickFor(30) { controller.relayRunning() && up() }
        assertTrue(store.useTlsTransport() && store.automaticTransport())
        waitForText("UDP was blocked, so 49 switched to the HTTPS relay.")
    }

    @Test
    fun `a failed relay ends the tunnel, or keeps it blocked when the setting is on`() {
        setUpPhone()
        chooseRelay()
        connect()
        val client = ControlPlaneClient(app)
        // Revoking the device's transport ticket leaves the relay without authorization, and with
        // the default setting the tunnel comes down.
        client.revokeTransportTicket(store.savedSession()!!.token, store.transportDeviceId()!!)
        tickFor(30) { !up() && status().contains("Subscription or device authorization unavailable") }
        tap("Settings")
        tap("Block traffic when the HTTPS relay fails")
        assertTrue(store.blockWhenRelayFails())
        tap("Back")
        connect()
        client.revokeTransportTicket(store.savedSession()!!.token, store.transportDeviceId()!!)
        tickFor(30) { status().contains("Subscription or device authorization unavailable") }
        // With blocking on, the tunnel stays UP and the controller keeps the reason the relay is
        // blocked.
        assertTrue(up())
        assertEquals("Subscription or device authorization unavailable", controller.relayBlockedReason)
    }

    @Test
    fun `chosen apps bypass the VPN from the saved profile`() {
        // Registers two launcher apps, so the settings list has entries to order and select.
        listOf("org.example.zebra" to "zebra", "org.example.maps" to "Maps").forEach { (name, label) ->
            shadowOf(app.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply {
                    activityInfo = ActivityInfo().apply { packageName = name; this.name = "$name.Main" }
                    nonLocalizedLabel = label
                },
            )
        }
        setUpPhone()
        tap("Settings")
        val labels = texts()
        // Maps must come before zebra in the list of texts on the settings screen.
        assertTrue(labels.toString(), labels.indexOf("Maps") in 0 until labels.indexOf("zebra"))
        find<CheckBox>("Maps")!!.isChecked = true
        tap("Save apps")
        waitForText("Saved.")
        assertEquals(setOf("org.example.maps"), store.excludedApplications())
        // Saving rewrites the stored configuration, so the bypass takes effect on the next
        // connect.
        assertTrue(store.tunnelConfiguration()!!.contains("ExcludedApplications = org.example.maps"))
        tap("Back")
        connect()
        assertTrue(status().contains("Apps bypassing 1"))
    }

    @Test
    fun `runs the UDP 443 test with a countdown and shows its outcome`() {
        setUpPhone()
        tap("Test UDP 443")
        // The test brings the tunnel up on port 443 and counts down from 90 s.
        waitFor("the test") { up() && status().contains("UDP 443 test: 90 s left") }
        assertTrue(status().contains("Endpoint 203.0.113.10:443"))
        power().performClick()
        // A manual disconnect ends the test with the 'manually stopped' outcome.
        waitFor("the outcome") { !up() && status().contains("UDP 443 test manually stopped: ") }
    }

    @Test
    fun `the UDP 443 test ends by itself when its time is up and stops the tunnel's service`() {
        setUpPhone()
        // The cleanup waits on a real-time scheduler; this one's task is run now instead of in 90 s.
        val cleanup = ScheduledThreadPoolExecutor(1)
        // Reflection swaps in this executor as the controller's trialCleanup, so the test can take
        // the scheduled task and run it at once.
        WireGuardController::class.java.getDeclaredField("trialCleanup").apply { isAccessible = true }.set(controller, cleanup)
        tap("Test UDP 443")
        waitFor("the test") { up() }
        // Drains earlier stop records, so the final assertion sees only the stop caused by the end
        // of the test.
        while (shadowOf(app).nextStoppedService != null) continue
        // Moves the main looper past the 90 s window before the cleanup task runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91))
        // single() asserts that exactly one cleanup was scheduled, and removing it keeps the
        // executor from running it later.
        val task = cleanup.queue.single().also(cleanup::remove)
        // Runs the scheduled task on this thread, and the Future's get() then rethrows anything it
        // threw.
        task.run()
        (task as Future<*>).get()
        tickFor(1) { !up() && status().contains("UDP 443 test completed: ") }
        assertEquals(TunnelLifetimeService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }

    @Test
    fun `the tunnel's service shows its health and stops with the tunnel`() {
        setUpPhone()
        connect()
        // Connecting asks for the foreground service; Robolectric records the start without
        // running it, so the test builds the service itself.
        assertEquals(TunnelLifetimeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val service = Robolectric.buildService(TunnelLifetimeService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(R.drawable.ic_vpn_notification, notification.smallIcon.resId)
        assertEquals(
            BackgroundTunnelPolicy.notificationText(controller.health()),
            notification.extras.getString(Notification.EXTRA_TEXT),
        )
        power().performClick()
        waitFor("the disconnect") { !up() }
        // Five seconds is one REFRESH_MILLIS period, so the next refresh finds the tunnel down and
        // calls stopSelf.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun `back closes the settings panel`() {
        launch()
        tap("Settings")
        assertTrue(find<android.view.View>("Connection method") != null)
        // Invokes the top back callback directly, as a system back gesture would.
        activity.window.decorView.viewRootImpl.onBackInvokedDispatcher.topCallback!!.onBackInvoked()
        idle()
        assertNull(find<android.view.View>("Connection method"))
        assertTrue(find<android.view.View>("Sign in") != null)
    }

    @Test
    fun `the relay carries a datagram both ways, refuses a bad ticket and closes`() {
        setUpPhone()
        val token = store.savedSession()!!.token
        val deviceId = store.transportDeviceId()!!
        // The relay is pinned to the approved host of the telvavex-gw01 gateway.
        val pin = ApprovedGateways.byCode("telvavex-gw01")!!.relay!!
        val ticket = ControlPlaneClient(app).transportTicket(token, deviceId)
        val relay = TlsDatagramTransport(app, pin, ticket, deviceId)
        relay.start()
        assertTrue(relay.isOpen)
        // The local socket sends three bytes to the relay's local endpoint and expects the same
        // bytes back through the relay.
        DatagramSocket(InetSocketAddress("127.0.0.1", 0)).use { wireGuard ->
            wireGuard.soTimeout = 5_000
            val (host, port) = relay.localEndpoint.split(":")
            wireGuard.send(DatagramPacket(byteArrayOf(1, 2, 3), 3, InetSocketAddress(host, port.toInt())))
            val back = DatagramPacket(ByteArray(16), 16)
            wireGuard.receive(back)
            assertEquals(listOf<Byte>(1, 2, 3), back.data.take(back.length))
        }
        relay.close()
        assertFalse(relay.isOpen)
        assertEquals("TLS transport stopped", relay.status)
        // A ticket that looks well formed but is not known to the service makes start() throw with
        // a sign-in message.
        val refused = TlsDatagramTransport(app, pin, "npt_" + "x".repeat(32), deviceId)
        assertEquals("Sign-in expired · sign in again", assertThrows(SafeApiException::class.java) { refused.start() }.message)
    }

    @Test
    fun `a relay resumed while a retry waits keeps to one session`() {
        setUpPhone()
        val deviceId = store.transportDeviceId()!!
        val ticket = ControlPlaneClient(app).transportTicket(store.savedSession()!!.token, deviceId)
        val sessions = LinkedBlockingQueue<WebSocket>()
        // Every transport request gets a WebSocket upgrade with the telvavex-wg-v1 subprotocol,
        // and each opened session is queued so they can be counted.
        ControlPlaneStub.intercept = {
            if (it.url.encodedPath != "/api/v1/transport/wireguard") null
            else MockResponse.Builder().setHeader("Sec-WebSocket-Protocol", "telvavex-wg-v1").webSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { sessions.add(webSocket) }
            }).build()
        }
        val relay = TlsDatagramTransport(app, ApprovedGateways.byCode("telvavex-gw01")!!.relay!!, ticket, deviceId)
        relay.start()
        // Close code 1012 is retryable and the first retry waits 2 s, according to the
        // TransportPolicy test in RulesTest.
        sessions.take().close(1012, "restarting")
        waitFor("the backoff") { relay.status.startsWith("Reconnecting TLS (attempt 1)") }
        relay.resume(ticket)
        waitFor("the resumed session") { relay.isOpen }
        // The 2 s retry that was waiting must not open a second session.
        Thread.sleep(3_000)
        // The three-second sleep outlasts the 2 s delay, so any second session would already be in
        // the queue.
        assertEquals(1, sessions.size)
        assertTrue(relay.isOpen)
        relay.close()
    }
}
