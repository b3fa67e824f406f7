/*
 * Exercises the account screens end to end through JobTest's helpers: appearance switching,
 * sign-up with an emailed code, sign-in, the overview, a missing subscription, malformed
 * responses, token renewal and sign-out. Each test launches MainActivity, drives it by visible
 * text and then checks both what the screen shows and what SecureStateStore holds.
 * ControlPlaneStub.intercept replaces chosen responses to force error paths, and JobTest resets it
 * before each test. screen.pause().resume() makes the activity load its data again after the
 * service's answers change.
 */
package com.telvavex.android

import android.content.DialogInterface
import android.graphics.Color
import android.util.TypedValue
import android.widget.Button
import android.widget.TextView
import com.telvavex.stubs.ControlPlaneStub
import mockwebserver3.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountJobsTest : JobTest() {
    /**
     * Resolves the theme's windowBackground with references followed, so when the theme sets it as
     * a colour, data holds that colour and can be compared with a parsed hex value.
     */
    private fun windowBackground(): Int {
        val value = TypedValue()
        activity.theme.resolveAttribute(android.R.attr.windowBackground, value, true)
        return value.data
    }

    @Test
    fun `starts in the saved appearance and the settings panel changes it`() {
        // Saving LIGHT before launch checks that the saved mode is read at start-up, not only
        // after a change.
        ForestAppearance(app).saveMode(ForestAppearance.LIGHT)
        launch()
        assertEquals(Color.parseColor("#edf0ec"), windowBackground())
        assertEquals(ForestPalette.Light, activity.palette)
        tap("Settings")
        tap("Dark")
        // Choosing Dark recreates the activity, so the test waits on the new instance's palette
        // rather than reading the old one.
        waitFor("the recreated screen") { activity.palette == ForestPalette.Dark }
        assertEquals(ForestAppearance.DARK, ForestAppearance(app).loadMode())
        assertEquals(Color.parseColor("#0c1b1c"), windowBackground())
    }

    @Test
    fun `creates an account with the emailed code`() {
        // nanoTime makes the address unique, so the account is always a new one.
        val email = "new-${System.nanoTime()}@example.com"
        launch()
        type("Email", email)
        tap("Create account")
        // Create account opens a dialog, and its positive button confirms sending the code.
        tapDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitForText("We sent a code to $email")
        val create = find<Button>("Create")!!
        val resend = find<Button>("Send a new code")!!
        assertFalse(resend.isEnabled)
        assertEquals("Send a new code (60 s)", resend.text.toString())
        // The field keeps only digits, so '12 34-5x' reads back as 12345.
        type("6-digit code", "12 34-5x")
        assertEquals("12345", find<TextView>("6-digit code")!!.text.toString())
        type("6-digit code", ControlPlaneStub.lastCode(email)!!)
        // 'too short' has nine characters, below the twelve the message asks for, so Create stays
        // disabled.
        type("New password", "too short")
        assertFalse(create.isEnabled)
        assertEquals("Use at least 12 characters.", find<TextView>("Use at least")!!.text.toString())
        // PASSWORD has 21 characters, which clears the 12-character minimum.
        type("New password", PASSWORD)
        assertTrue(create.isEnabled)
        tap("Create")
        waitForText("Locations")
        assertEquals(email, store.savedSession()!!.email)
        // Sign-up also stores the credentials, and the expired-token test below shows that they
        // drive session renewal.
        assertEquals(SavedCredentials(email, PASSWORD), store.savedCredentials())
    }

    @Test
    fun `a wrong code shows the client's message and 404 or 503 points to the link`() {
        val email = "typo-${System.nanoTime()}@example.com"
        launch()
        type("Email", email)
        tap("Create account")
        tapDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitForText("We sent a code")
        // Picks a six-digit code that is certain to differ from the one the service sent.
        val wrong = if (ControlPlaneStub.lastCode(email) == "000000") "111111" else "000000"
        type("6-digit code", wrong)
        type("New password", PASSWORD)
        tap("Create")
        waitForText("That code didn't work. Check the latest email, or send a new code.")
        // From here on, every request gets 503, which the screen answers by pointing to the
        // emailed link instead of the code.
        ControlPlaneStub.intercept = { MockResponse.Builder().code(503).build() }
        tap("Create")
        waitForText("Codes can't be checked right now. Use the sign-in link in the email we sent instead.")
        assertNull(store.savedSession())
    }

    @Test
    fun `signs in, refusing empty fields and wrong passwords`() {
        val email = account()
        // Returning null lets the normal response through, so this only counts requests and proves
        // that the empty-field check never reaches the network.
        var requests = 0
        ControlPlaneStub.intercept = { requests++; null }
        launch()
        tap("Sign in")
        assertTrue(find<TextView>("Enter your email and password.") != null)
        assertEquals(0, requests)
        type("Email", email)
        type("Password", "not the password")
        tap("Sign in")
        waitForText("Email or password is incorrect")
        signIn(email)
        assertEquals(email, store.savedSession()!!.email)
    }

    @Test
    fun `the overview shows the subscription, locations and what could not load`() {
        signIn()
        assertTrue(find<TextView>("Subscription active") != null)
        assertTrue(find<TextView>("Singapore · online") != null && find<TextView>("Europe · online") != null)
        assertTrue(find<TextView>("Devices on this account: 0") != null)
        assertTrue(find<Button>("Set up this phone") != null)
        // The power button stays disabled until the phone is set up.
        assertFalse(power().isEnabled)
        screen.pause()
        // Only the servers list fails with 500, so the rest of the overview still loads and the
        // locations section reports its own failure.
        ControlPlaneStub.intercept = { if (it.url.encodedPath == "/api/v1/servers") MockResponse.Builder().code(500).build() else null }
        screen.resume()
        waitForText("Locations could not load")
    }

    @Test
    fun `without a subscription nothing below is offered`() {
        signIn(account(paid = false))
        assertTrue(find<TextView>("No active subscription") != null)
        assertNull(find<Button>("Set up this phone"))
        assertNull(find<TextView>("Test UDP 443"))
        tap("Singapore · online")
        assertEquals(null, store.gatewayCode())
    }

    @Test
    fun `the client refuses an invalid or oversized answer`() {
        signIn()
        // The second body wraps MAXIMUM_BYTES ASCII characters in JSON, so it is larger than the
        // limit.
        for ((body, message) in listOf(
            "[\"not an object\"]" to "The service returned an invalid response.",
            "{\"entitlement\":\"" + "x".repeat(BoundedApiBody.MAXIMUM_BYTES) + "\"}" to "The service response was too large.",
        )) {
            ControlPlaneStub.intercept = {
                if (it.url.encodedPath.endsWith("/entitlement")) MockResponse.Builder().body(body).build() else null
            }
            // Pausing and resuming reloads the entitlement through the new intercept.
            screen.pause().resume()
            waitForText(message)
        }
    }

    @Test
    fun `an expired token is renewed, and an unmendable one returns to sign-in`() {
        val email = account()
        signIn(email)
        val first = store.savedSession()!!.token
        // Logging the token out on the service makes the next request fail, and the saved
        // credentials let the app sign in again with a new token.
        ControlPlaneClient(app).logout(first)
        screen.pause().resume()
        waitFor("a renewed session") { store.savedSession()?.token.let { it != null && it != first } }
        assertTrue(find<TextView>("Subscription active") != null)
        // With the stored password now wrong, renewal fails and the app returns to sign-in with
        // the email prefilled and recorded as expired.
        store.saveCredentials(email, "changed elsewhere!")
        ControlPlaneClient(app).logout(store.savedSession()!!.token)
        screen.pause().resume()
        waitForText("Your session expired. Sign in again.")
        assertEquals(email, find<TextView>("Email")!!.text.toString())
        assertNull(store.savedSession())
        assertEquals(email, store.expiredSessionEmail())
    }

    @Test
    fun `sign out revokes the session on the service and forgets it here`() {
        signIn()
        val token = store.savedSession()!!.token
        tap("Sign out")
        waitForText("Create account")
        assertNull(store.savedSession())
        assertNull(store.savedCredentials())
        // The logout request can finish after the screen has changed, so the test polls until the
        // old token is refused with 401.
        waitFor("the logout request") {
            try {
                ControlPlaneClient(app).entitlement(token)
                false
            } catch (refused: SafeApiException) {
                refused.httpStatus == 401
            }
        }
        assertNotEquals(null, find<Button>("Sign in"))
    }
}
