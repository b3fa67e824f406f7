/*
 * Base class for the screen tests: it resets process-wide state before each test, launches
 * MainActivity through Robolectric and finds, taps and types by visible text or hint. Background
 * work is awaited by polling: waitFor idles the main looper, checks a condition and sleeps, up to
 * 500 times. account creates accounts through ControlPlaneClient against ControlPlaneStub, and
 * signIn and setUpPhone chain into the states most tests start from. store and controller are read
 * again on every access.
 */
package com.telvavex.android

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.telvavex.stubs.ControlPlaneStub
import com.telvavex.stubs.Host
import java.util.UUID
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Drives MainActivity against the stand-ins the way a person would: by what the screen says. */
@RunWith(RobolectricTestRunner::class)
abstract class JobTest {
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val store get() = SecureStateStore(app)
    protected val controller get() = WireGuardController.getInstance(app)
    /**
     * Set only by launch; closeScreen checks isInitialized, so tests that never launch skip the
     * teardown.
     */
    protected lateinit var screen: ActivityController<MainActivity>
    protected val activity get() = screen.get()

    @Before
    fun prepareHost() {
        Host.prepare()
        // Clears the overrides and availability left by the previous test.
        ControlPlaneStub.intercept = null
        ControlPlaneStub.availability.clear()
        // The controller is one per process; each test gets its own application and tunnel.
        val owner = WireGuardController::class.java.getDeclaredField("processOwner").apply { isAccessible = true }.get(null)
        ProcessOwner::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(owner, null)
    }

    @After
    fun closeScreen() {
        if (::screen.isInitialized) screen.pause().stop().destroy()
    }

    protected fun launch(): MainActivity {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the app's background work finish, then runs the main thread until [done] holds. */
    protected fun waitFor(what: String = "the screen", done: () -> Boolean) {
        // 500 tries with 20 ms sleeps give at least 10 s of wall time before the test fails.
        repeat(500) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        // The message lists the visible texts, so a timeout shows what the screen held.
        throw AssertionError("Timed out waiting for $what; the screen shows: ${texts()}")
    }

    protected fun waitForText(text: String) = waitFor(text) { find<View>(text) != null }

    /**
     * A showing dialog is searched before the activity, so its text wins over the same text behind
     * it.
     */
    private fun roots(): List<View> =
        listOfNotNull((ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })?.window?.decorView, activity.window.decorView)

    /** The first view whose text or hint starts with [text], in the open dialog first. */
    @Suppress("UNCHECKED_CAST")
    protected fun <T : View> find(text: String): T? {
        fun search(view: View): View? = when {
            // Matching the hint as well lets type() find an input field whatever text it currently
            // holds.
            view is TextView && (view.text.startsWith(text) || view.hint?.startsWith(text) == true) -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { search(view.getChildAt(it)) }
            else -> null
        }
        // The search is depth first with children in order, so the first match in layout order is
        // returned, and the unchecked cast only fails where the caller uses the result.
        return roots().firstNotNullOfOrNull(::search) as T?
    }

    protected fun texts(): List<String> {
        fun collect(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { collect(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Blank strings are dropped so that failure messages stay readable.
        return roots().flatMap(::collect).filter { it.isNotBlank() }
    }

    protected fun tap(text: String) {
        // The error lists the visible texts, to show what was there instead.
        val view = find<View>(text) ?: throw AssertionError("No \"$text\" on the screen: ${texts()}")
        view.performClick()
        idle()
    }

    protected fun type(hint: String, text: String) {
        // Text is set directly rather than typed, yet the field's own handling still applies, as
        // the digits-only code test shows.
        find<TextView>(hint)!!.text = text
        idle()
    }

    protected fun tapDialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    /** A confirmed account made through the service stand-in; [paid] gives it an entitlement as test code may. */
    protected fun account(paid: Boolean = true): String {
        val email = "person-${UUID.randomUUID()}@example.com"
        val client = ControlPlaneClient(app)
        client.requestConfirmation(email)
        client.verifyEmailCode(email, ControlPlaneStub.lastCode(email)!!, PASSWORD)
        // Paid accounts get an active entitlement whose start lies in the past.
        if (paid) ControlPlaneStub.entitlements[email] = ControlPlaneStub.Entitlement("active", "2020-01-01T00:00:00Z", null, null)
        return email
    }

    protected fun signIn(email: String = account()) {
        // Reuses an open screen, so a test can sign in after other set-up steps.
        if (!::screen.isInitialized) launch()
        type("Email", email)
        type("Password", PASSWORD)
        tap("Sign in")
        // Either heading ends the wait, because an unpaid account shows no locations.
        waitFor("the account overview") { find<View>("Locations") != null || find<View>("No active subscription") != null }
    }

    /** Signs in with a paid account and sets this phone up. */
    protected fun setUpPhone() {
        signIn()
        tap("Set up this phone")
        waitForText("This phone is set up")
        // The second wait makes sure the overview has refreshed after set-up and no longer offers
        // it.
        waitFor("the overview without set-up") { find<View>("Set up this phone") == null && find<View>("Locations") != null }
    }

    /**
     * Finds the ConnectionPowerView in the activity only, ignoring dialogs; the !! fails the test
     * if none is shown.
     */
    protected fun power() = activity.window.decorView.let { root ->
        fun search(view: View): ConnectionPowerView? = view as? ConnectionPowerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { search(group.getChildAt(it)) } }
        search(root)!!
    }

    /** The status lines under the power button, which start with the tunnel's health. */
    protected fun status() = texts().firstOrNull {
        // Identifies the status block by its first line being one of the health labels.
        it.substringBefore('\n') in setOf("Disconnected", "Waiting for the gateway", "No recent handshake", "Status unknown")
    }.orEmpty()

    companion object {
        const val PASSWORD = "correct horse battery"
    }
}
