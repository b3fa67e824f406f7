/*
 * Builds the whole screen in code and switches between three views. These are the sign-in form,
 * the account view with its connect button and locations, and settings; render picks one from
 * session and settingsOpen. Network, storage and tunnel work goes through background onto one
 * worker thread, and each result is posted back to the main thread, which clears busy and shows a
 * message or redraws. While the activity is resumed, a one-second tick polls tunnel health,
 * refreshes the status lines and may move automatic UDP onto the HTTPS relay. Actions that start
 * the VPN go through withConsent, which holds them until the system consent result arrives.
 */
package com.telvavex.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import com.wireguard.android.backend.Tunnel
import java.util.concurrent.Executors
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Read in onCreate to pick the theme, and again in settings, where a changed mode recreates
     * the activity.
     */
    private lateinit var appearance: ForestAppearance
    private lateinit var store: SecureStateStore
    private lateinit var client: ControlPlaneClient
    private lateinit var controller: WireGuardController
    /**
     * Internal so refreshCreateButton can read its colours; it is assigned in onCreate before any
     * view is built.
     */
    internal lateinit var palette: ForestPalette
        private set
    private var dialogTheme = R.style.TelvavexDialog
    /**
     * Carries the tick, the sign-up countdown and every result that background posts back from the
     * worker.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs the background tasks one at a time, in the order they were submitted.
     * As a daemon thread, it does not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "49 account").apply { isDaemon = true }
    }
    private lateinit var content: LinearLayout
    /**
     * The message line of the current screen, created again on every render.
     */
    private var note: TextView? = null
    /**
     * Kept apart from the view so a message survives a redraw: render builds the new note from it.
     */
    private var message = ""
    private var session: SavedSession? = null
    private var access: AccountAccess? = null
    /**
     * Written by saveAssignment and read by connectRelay, both inside worker tasks. Volatile makes
     * the latest write visible to whichever thread reads it.
     */
    @Volatile private var assignedRelay: PinnedHost? = null
    /**
     * Set when a background task starts and cleared when its result reaches the main thread. It
     * disables the power button and makes location taps answer BUSY.
     */
    private var busy = false
    private var settingsOpen = false
    private var backCallback: OnBackInvokedCallback? = null
    /**
     * Holds the single action waiting for VPN consent; a second withConsent before the result
     * replaces it.
     */
    private var afterConsent: (() -> Unit)? = null
    /**
     * Exists only on the account view with an active entitlement. refreshStatus does nothing while
     * it is null.
     */
    private var power: ConnectionPowerView? = null
    private var statusLines: TextView? = null

    /** The sign-up dialog's password field, read by refreshCreateButton. */
    internal var signUpPassword: EditText? = null
        private set

    /**
     * Posted in onResume and removed in onPause, so polling runs only while the screen is in
     * front. Each run reposts itself one second later.
     */
    private val tick = object : Runnable {
        override fun run() {
            controller.requestHealthUpdate()
            refreshStatus()
            switchToRelayIfDue()
            main.postDelayed(this, 1_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        appearance = ForestAppearance(this)
        // LIGHT gives the light theme, SYSTEM follows the night bit of the current configuration,
        // and any other saved mode gives the dark theme.
        val dark = when (appearance.loadMode()) {
            ForestAppearance.LIGHT -> false
            ForestAppearance.SYSTEM ->
                resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
            else -> true
        }
        // Set before super.onCreate and before any view exists, so every view built below takes
        // this theme.
        setTheme(if (dark) R.style.TelvavexAppDark else R.style.TelvavexAppLight)
        palette = if (dark) ForestPalette.Dark else ForestPalette.Light
        dialogTheme = if (dark) R.style.TelvavexDialog else R.style.TelvavexDialogLight
        super.onCreate(savedInstanceState)
        store = SecureStateStore(this)
        client = ControlPlaneClient(this)
        controller = WireGuardController.getInstance(this)
        // Gives the client ways to read the saved session and sign in again with saved
        // credentials. It also gets ways to save the new session and to log out an old token. A
        // fresh sign-in happens only when the stored credentials' email matches the requested one.
        client.sessionRecovery = SessionRecovery(
            read = { store.savedSession() },
            signIn = { email ->
                store.savedCredentials()?.takeIf { it.email == email }?.let {
                    // A refused login yields null instead of an exception; any error other than
                    // SafeApiException still propagates.
                    try {
                        SavedSession(client.login(it.email, it.password), email)
                    } catch (_: SafeApiException) {
                        null
                    }
                }
            },
            save = { store.saveSession(it.token, it.email) },
            discard = { client.logout(it.token) },
        )
        val padding = dp(20)
        // Every screen adds its views to this one vertical layout, which sits inside a ScrollView
        // so long lists can scroll.
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(palette.canvas)
            addView(content)
        })
        // Restored before the first render, so a saved session opens straight onto the account
        // view.
        session = store.savedSession()
        render()
    }

    override fun onResume() {
        super.onResume()
        // Reloads the account on every resume; with no session, loadAccount returns at once.
        loadAccount()
        main.post(tick)
    }

    override fun onPause() {
        main.removeCallbacks(tick)
        super.onPause()
    }

    override fun onDestroy() {
        // Drops pending ticks, countdown steps and posted results. A result already running still
        // checks isDestroyed before touching the views.
        main.removeCallbacksAndMessages(null)
        worker.shutdown()
        super.onDestroy()
    }

    @Deprecated("Used below API 33; newer versions use the registered OnBackInvokedCallback.")
    override fun onBackPressed() {
        // Before API 33, Back leaves settings instead of the activity. On newer versions the
        // callback registered in openSettings does this.
        if (settingsOpen) closeSettings() else super.onBackPressed()
    }

    @Deprecated("Receives the VPN consent result.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code is ignored.
        if (requestCode != VPN_CONSENT) return
        // The pending action is cleared before it runs, so it can run at most once. If consent is
        // refused, the action is dropped and the user sees the permission message.
        val action = afterConsent
        afterConsent = null
        if (resultCode == RESULT_OK) action?.invoke() else show("49 needs VPN permission to connect.")
    }

    private fun render() {
        // The screen is rebuilt from scratch. power and statusLines are cleared first so
        // refreshStatus never updates views that are no longer attached.
        content.removeAllViews()
        power = null
        statusLines = null
        note = label(message, color = palette.warning)
        when {
            settingsOpen -> renderSettings()
            session == null -> renderSignIn()
            else -> renderAccount()
        }
        // Fills the status lines and the power button state on the new views straight away instead
        // of waiting for the next tick.
        refreshStatus()
    }

    private fun renderSignIn() {
        // sessionExpired leaves this email behind. It prefills the field, and the expiry notice
        // appears only when no other message is pending.
        val expiredEmail = store.expiredSessionEmail()
        val email = field("Email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).apply { setText(expiredEmail) }
        val password = field("Password", InputType.TYPE_TEXT_VARIATION_PASSWORD)
        if (expiredEmail != null && message.isEmpty()) note?.text = "Your session expired. Sign in again."
        add(label(getString(R.string.app_name), 28f), note, email, password)
        // The email is trimmed, but the password is passed exactly as typed.
        add(button("Sign in") { signIn(email.text.toString().trim(), password.text.toString()) })
        add(button("Create account") { askEmail(email.text.toString().trim()) })
        add(button("Settings") { openSettings() })
    }

    private fun renderAccount() {
        // render only reaches this view when session is not null.
        add(label(session!!.email, 20f), note)
        // A local copy lets the null check below smart-cast the property.
        val access = access
        if (access == null) {
            add(label("Loading your account…", color = palette.muted))
        } else {
            add(
                label(
                    if (access.hasActiveEntitlement) {
                        "Subscription active" + (access.entitlement?.validUntil?.let { " until $it" } ?: "")
                    } else {
                        "No active subscription"
                    },
                    color = if (access.hasActiveEntitlement) palette.success else palette.warning,
                ),
                label(access.devices?.let { "Devices on this account: ${it.size}" } ?: "Devices could not load"),
            )
            if (access.hasActiveEntitlement) {
                // The Set up button appears only until the tunnel is ready. The power button is
                // still shown, but refreshStatus keeps it disabled until tunnelReady is true.
                if (!access.tunnelReady) add(button("Set up this phone") { setUp() })
                power = ConnectionPowerView(this).apply {
                    applyPalette(palette)
                    contentDescription = "Connect"
                    setOnClickListener { powerTapped() }
                }
                statusLines = label("", color = palette.muted)
                add(power!!, statusLines)
                // Set after add so it replaces the default layout params: a centred square of 160
                // dp.
                power!!.layoutParams = LinearLayout.LayoutParams(dp(160), dp(160)).apply {
                    gravity = android.view.Gravity.CENTER_HORIZONTAL
                }
                // The UDP 443 test is offered only when the saved gateway code qualifies for it.
                if (DiagnosticTrialConfiguration.available(store.gatewayCode())) {
                    add(button("Test UDP 443") { withConsent(::startDiagnostic) })
                }
            }
            add(label("Locations", 18f))
            if (access.servers == null) add(label("Locations could not load", color = palette.warning))
            access.servers?.forEach { server ->
                add(label("${server.region} · ${server.availability}").apply {
                    // Locations can be tapped only with an active entitlement; otherwise they are
                    // plain text.
                    if (access.hasActiveEntitlement) setOnClickListener { locationTapped(server) }
                })
            }
        }
        add(button("Settings") { openSettings() }, button("Sign out") { signOut() })
    }

    private fun renderSettings() {
        add(label("Settings", 22f), note, label("Appearance", 18f))
        val mode = appearance.loadMode()
        // The chosen index maps onto MODES. The activity is recreated only when the mode actually
        // changes and the save succeeds, and onCreate then reads the new mode to pick the theme.
        add(choices(listOf("Dark", "Light", "System"), ForestAppearance.MODES.indexOf(mode)) { index ->
            if (ForestAppearance.MODES[index] != mode && appearance.saveMode(ForestAppearance.MODES[index])) recreate()
        })
        add(label("Connection method", 18f))
        // Automatic is checked first, because the choice index must match the labels below: 0
        // automatic, 1 relay, 2 UDP.
        val method = when {
            store.automaticTransport() -> 0
            store.useTlsTransport() -> 1
            else -> 2
        }
        add(choices(listOf("Automatic", "HTTPS relay", "WireGuard UDP"), method) { index ->
            store.saveTransportChoice(listOf(null, true, false)[index])
        })
        add(Switch(this).apply {
            text = "Block traffic when the HTTPS relay fails"
            setTextColor(palette.text)
            isChecked = store.blockWhenRelayFails()
            setOnCheckedChangeListener { _, checked -> store.saveBlockWhenRelayFails(checked) }
        })
        add(label("Apps that bypass the VPN", 18f))
        val excluded = store.excludedApplications()
        // Lists launcher apps with one entry per package; distinctBy keeps the label of the first
        // activity found. The list is then ordered by ExcludedApplicationComparator.
        val apps = packageManager
            .queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo.packageName to it.loadLabel(packageManager).toString() }
            .distinctBy { it.first }
            .sortedWith(ExcludedApplicationComparator())
        val boxes = apps.map { (packageName, name) ->
            CheckBox(this).apply {
                text = name
                // The tag holds the package name, which Save apps reads back from each box.
                tag = packageName
                setTextColor(palette.text)
                isChecked = packageName in excluded
            }
        }
        boxes.forEach { add(it) }
        add(button("Save apps") {
            // The checked boxes are read on the main thread, before the task is handed to the
            // worker.
            val chosen = boxes.filter { it.isChecked }.map { it.tag as String }.toSet()
            background({
                store.saveExcludedApplications(chosen)
                // An existing profile is rewritten with the new exclusions. Without one, only the
                // list is saved, and saveAssignment applies it when it builds the next profile.
                store.tunnelConfiguration()?.let {
                    store.saveTunnelConfiguration(controller.withExcludedApplications(it, chosen))
                }
            }) { show("Saved. The apps bypass the VPN from the next connection.") }
        })
        add(button("Back") { closeSettings() })
    }

    private fun openSettings() {
        settingsOpen = true
        // The callback is registered once, on API 33 and above. The null check stops a second
        // registration if settings is opened while it is already open.
        if (Build.VERSION.SDK_INT >= 33 && backCallback == null) {
            backCallback = OnBackInvokedCallback { closeSettings() }.also {
                NewerApiCalls.onBackInvokedDispatcher(this)
                    .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, it)
            }
        }
        render()
    }

    private fun closeSettings() {
        settingsOpen = false
        // Unregisters the callback, so Back leaves the activity again once the account or sign-in
        // view is showing.
        backCallback?.let { NewerApiCalls.onBackInvokedDispatcher(this).unregisterOnBackInvokedCallback(it) }
        backCallback = null
        render()
    }

    private fun signIn(email: String, password: String) {
        // Returns with a message and makes no request when either field is empty.
        if (email.isEmpty() || password.isEmpty()) return show("Enter your email and password.")
        background({ client.login(email, password) }) { token -> signedIn(token, email, password) }
    }

    private fun signedIn(token: String, email: String, password: String) {
        // The session and the credentials are both saved, and the recovery sign-in uses the
        // credentials later. The session is then read back from the store so memory matches what
        // was saved.
        store.saveSession(token, email)
        store.saveCredentials(email, password)
        session = store.savedSession()
        show("")
        render()
        loadAccount()
    }

    private fun askEmail(prefill: String) {
        val email = field("Email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS).apply { setText(prefill) }
        AlertDialog.Builder(this, dialogTheme)
            .setTitle("Create account")
            .setView(email)
            .setPositiveButton("Send code") { _, _ ->
                val address = email.text.toString().trim()
                // An empty address shows the message on the main screen, and the dialog closes
                // anyway. The code dialog opens only after the confirmation request succeeds.
                if (address.isEmpty()) {
                    show("Enter your email to create an account.")
                } else {
                    background({ client.requestConfirmation(address) }) { codeDialog(address) }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun codeDialog(email: String) {
        // TYPE_CLASS_NUMBER is used alone by field, not combined with the text class.
        val code = field("6-digit code", InputType.TYPE_CLASS_NUMBER)
        val password = field("New password", InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val passwordRule = label("", color = palette.muted)
        val status = label("We sent a code to $email.")
        val create = Button(this).apply { text = "Create" }
        val resend = Button(this).apply { text = "Send a new code" }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
            listOf(status, code, password, passwordRule, create, resend).forEach(::addView)
        }
        val dialog = AlertDialog.Builder(this, dialogTheme)
            .setTitle("Confirm your email")
            .setView(layout)
            .setNegativeButton("Cancel", null)
            .create()
        // Lets refreshCreateButton read the password through the activity; it is cleared after a
        // successful sign-up.
        signUpPassword = password
        // One watcher listens to both fields, so editing either one rechecks whether Create can be
        // pressed.
        val refresh = SignUpCodeRefresh(code, this, passwordRule, create)
        val watcher = SignUpCodeWatcher(code, this, passwordRule, create)
        code.addTextChangedListener(watcher)
        password.addTextChangedListener(watcher)
        // Shared by the countdown and the resend handler; a successful resend moves it forward and
        // so restarts the wait.
        var sentAt = System.currentTimeMillis()
        val countdown = object : Runnable {
            override fun run() {
                // For example, if the policy returns 30, Resend is disabled and shows "(30 s)",
                // and the step runs again one second later. At 0 Resend is enabled and the loop
                // stops.
                val wait = SignupCodePolicy.resendWaitSeconds(sentAt, System.currentTimeMillis())
                resend.isEnabled = wait == 0L
                resend.text = if (wait > 0) "Send a new code ($wait s)" else "Send a new code"
                refresh()
                // The loop also stops once the dialog is no longer showing.
                if (wait > 0 && dialog.isShowing) main.postDelayed(this, 1_000L)
            }
        }
        resend.setOnClickListener {
            background({ client.resendConfirmation(email) }) {
                sentAt = System.currentTimeMillis()
                status.text = "We sent a new code to $email."
                // Updates Resend at once and starts the countdown again from the new send time.
                countdown.run()
            }
        }
        create.setOnClickListener {
            val newPassword = password.text.toString()
            // Failures stay inside the dialog instead of going to showFailure. For some HTTP
            // statuses, chosen by shouldFallBackToLink, the user is pointed to the emailed link;
            // errors that are not SafeApiException pass a null status.
            background(
                { client.verifyEmailCode(email, SignupCodePolicy.normalizeCode(code.text), newPassword) },
                { error ->
                    status.text = if (SignupCodePolicy.shouldFallBackToLink((error as? SafeApiException)?.httpStatus)) {
                        "Codes can't be checked right now. Use the sign-in link in the email we sent instead."
                    } else {
                        error.message
                    }
                },
            ) { token ->
                dialog.dismiss()
                signUpPassword = null
                signedIn(token, email, newPassword)
            }
        }
        dialog.show()
        // Runs after show, so dialog.isShowing is true and the countdown keeps reposting itself.
        countdown.run()
    }

    private fun loadAccount() {
        val token = session?.token ?: return
        background({
            // A failed entitlement request fails the whole load through showFailure. Failed device
            // or server requests only leave their own section empty.
            val entitlement = client.entitlement(token)
            val devices = unlessFailed { client.customerDevices(token) }
            val servers = unlessFailed { client.customerServers(token) }
            val keys = store.existingWireGuardKeys()
            // The phone counts as ready only with saved keys, a loaded device list, a saved
            // profile and an active device whose public key matches.
            val ready = keys != null && devices != null && store.tunnelConfiguration() != null &&
                DeviceResumePolicy.activeDeviceId(devices, keys.publicKey) != null
            AccountAccess(entitlement, entitlement?.isValid() == true, ready, devices, servers)
        }) {
            // Read again from the store so that a session saved during the requests, such as by
            // the recovery callbacks, replaces the one in memory.
            session = store.savedSession()
            access = it
            render()
        }
    }

    /** Null when the request failed, so the screen says it could not load; an expired session still throws. */
    private fun <T> unlessFailed(request: () -> T): T? = try {
        request()
    } catch (error: SafeApiException) {
        // A 401 is rethrown so that showFailure can end the session; every other API failure
        // becomes null.
        if (error.httpStatus == 401) throw error
        null
    }

    private fun setUp() {
        val token = session!!.token
        // The device list is captured on the main thread before the worker starts.
        val devices = access?.devices
        background({
            // Returns keys that are never null, unlike existingWireGuardKeys, which loadAccount
            // may receive as null.
            val keys = store.wireGuardKeys()
            // A device already active with this public key is provisioned again. Otherwise a new
            // device is registered with a name built from the manufacturer, model and OS release.
            val answer = if (devices != null && DeviceResumePolicy.activeDeviceId(devices, keys.publicKey) != null) {
                client.provisionExistingDevice(token, keys.publicKey)
            } else {
                client.registerAndProvision(
                    token,
                    DeviceLabelPolicy.enrollmentName(Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE),
                    keys.publicKey,
                )
            }
            saveAssignment(keys, answer)
        }) {
            show("This phone is set up. Tap the button to connect.")
            // Reloading recomputes tunnelReady, which enables the power button.
            loadAccount()
        }
    }

    /** Runs off the main thread: checks the service's answer, then saves the assignment and profile. */
    private fun saveAssignment(keys: WireGuardKeys, answer: JSONObject) {
        val configuration = WireGuardController.buildConfiguration(keys, answer)
        val code = answer.nullableString("gateway_code")
        // The answer is checked before anything is stored. If the check throws, or gateway_code is
        // missing, nothing is saved and the error reaches the failure handler.
        assignedRelay = CloudGatewayPolicy.checkAssignment(
            configuration,
            code,
            answer.nullableString("relay_host"),
            answer.nullableString("relay_address"),
        )
        store.saveGatewayCode(code!!)
        store.saveTransportDeviceId(answer.getString("device_id"))
        // The profile is saved last, with the current list of excluded apps applied.
        store.saveTunnelConfiguration(controller.withExcludedApplications(configuration, store.excludedApplications()))
    }

    private fun powerTapped() {
        // When the tunnel is up, a tap disconnects; in any other state it connects after VPN
        // consent.
        if (controller.state() == Tunnel.State.UP) {
            background({ controller.disconnect() }) {}
        } else {
            withConsent(::connect)
        }
    }

    private fun withConsent(action: () -> Unit) {
        // A null consent intent means permission is already granted, so the action runs at once.
        val consent = WireGuardController.vpnConsentIntent(this) ?: return action()
        afterConsent = action
        @Suppress("DEPRECATION")
        startActivityForResult(consent, VPN_CONSENT)
    }

    private fun connect() {
        val token = session?.token ?: return
        background({
            val configuration = savedConfiguration()
            val code = store.gatewayCode()
            // The stored transport choice decides whether to connect through the HTTPS relay or
            // straight over WireGuard UDP.
            if (store.useTlsTransport()) connectRelay(token, configuration, code) else controller.connect(configuration, code)
        }) {}
    }

    /**
     * The exception message reaches the user through showFailure when no profile has been set up.
     */
    private fun savedConfiguration(): String =
        store.tunnelConfiguration() ?: throw IllegalStateException("Set up this phone before connecting.")

    /** Runs off the main thread. */
    private fun connectRelay(token: String, configuration: String, code: String?) {
        // Uses the relay from the last assignment made in this activity, or else looks one up by
        // gateway code. The !! throws when neither source gives a relay.
        val relay = CloudGatewayPolicy.relayForMethod(true, assignedRelay ?: ApprovedGateways.relayFor(code, null, null), code)!!
        val deviceId = store.transportDeviceId() ?: throw IllegalStateException("Set up this phone again to use the HTTPS relay.")
        // A fresh transport ticket is requested for each relay connection.
        controller.connectTls(configuration, code!!, relay, client.transportTicket(token, deviceId), deviceId)
    }

    /** Runs off the main thread: reconnects with the saved profile, through the relay when it is chosen. */
    private fun reconnect(token: String): WireGuardController.RecoveryResult {
        val configuration = savedConfiguration()
        val code = store.gatewayCode()
        // For UDP, the controller's own reconnect result is returned. The relay path stops the
        // tunnel, starts it through the relay, and reports CONNECTED if nothing threw.
        if (!store.useTlsTransport()) return controller.reconnect(configuration, code)
        controller.disconnect()
        connectRelay(token, configuration, code)
        return WireGuardController.RecoveryResult.CONNECTED
    }

    private fun showRecovery(result: WireGuardController.RecoveryResult, connected: String) = show(
        if (result == WireGuardController.RecoveryResult.CONNECTED) {
            connected
        } else {
            "The connection was stopped but could not start again. Tap again to connect."
        },
    )

    private fun locationTapped(server: CustomerServerStatus) {
        // A degraded location still counts as online. LocationTapPolicy turns these facts into
        // exactly one of the cases handled below.
        val decision = LocationTapPolicy.decide(
            online = server.availability == "online" || server.availability == "degraded",
            tappedCode = server.code,
            assignedCode = store.gatewayCode(),
            signedIn = session != null,
            busy = busy,
            tunnelUp = controller.state() == Tunnel.State.UP,
            healthy = controller.health() == TunnelHealth.RECENT_HANDSHAKE,
        )
        val token = session?.token
        when (decision) {
            LocationTap.UNAVAILABLE -> show("${server.region} is not available right now.")
            LocationTap.BUSY -> show("Wait for the current action to finish.")
            LocationTap.SIGN_IN -> show("Sign in to choose a location.")
            LocationTap.ALREADY_CONNECTED -> show("Already connected to ${server.region}.")
            // Restarts the tunnel to the location that is already assigned.
            LocationTap.RECOVER -> background({ reconnect(token!!) }) { showRecovery(it, "Reconnected to ${server.region}.") }
            // Both cases first ask for the tapped gateway and save the new assignment. SWITCH then
            // restarts the running tunnel, while CONNECT asks for consent and connects.
            LocationTap.CONNECT, LocationTap.SWITCH -> background({
                val keys = store.wireGuardKeys()
                // token!! relies on the policy returning SIGN_IN whenever there is no session.
                saveAssignment(keys, client.provisionExistingDevice(token!!, keys.publicKey, preferredGateway = server.code))
            }) {
                show("Location set to ${server.region}.")
                if (decision == LocationTap.SWITCH) {
                    background({ reconnect(token!!) }) { showRecovery(it, "Moved to ${server.region}.") }
                } else {
                    withConsent(::connect)
                }
            }
        }
    }

    private fun startDiagnostic() {
        background({ controller.startDiagnosticUdp443(savedConfiguration(), store.gatewayCode()) }) {
            show("UDP 443 test started.")
        }
    }

    private fun switchToRelayIfDue() {
        val token = session?.token
        val code = store.gatewayCode()
        // Checked on every tick. A switch is due only when automatic mode is running UDP, no relay
        // runs, and the tunnel is unhealthy in the way the policy looks for. It must also not have
        // tried before, the user must be signed in, and the gateway must have a relay.
        val due = TransportPolicy.automaticRelayDue(
            automaticUdp = store.automaticTransport() && !store.useTlsTransport(),
            relayRunning = controller.relayRunning(),
            active = controller.state() == Tunnel.State.UP,
            health = controller.health(),
            reachedServer = controller.reachedServer,
            alreadyTried = controller.automaticSwitchTried,
            signedIn = token != null,
            relayGateway = ApprovedGateways.hasRelay(code),
            diagnosticTrial = controller.diagnosticSecondsRemaining() != null,
        )
        if (!due) return
        // Marked as tried before the reconnect starts, so later ticks do not start the switch
        // again.
        controller.automaticSwitchTried = true
        // reconnect takes the relay path only when store.useTlsTransport() is true, so the store
        // is updated before it runs.
        store.saveAutomaticRelay()
        background({ reconnect(token!!) }) { show("UDP was blocked, so 49 switched to the HTTPS relay.") }
    }

    private fun signOut() {
        val token = session?.token ?: return
        val deviceId = store.transportDeviceId()
        // Revoking the ticket and logging out are handed to SessionCleanup, apart from the worker
        // and from this screen. Local data is cleared only after disconnect succeeds; if it fails,
        // showFailure runs and the session stays.
        SessionCleanup.submit {
            if (deviceId != null) client.revokeTransportTicket(token, deviceId)
            client.logout(token)
        }
        background({ controller.disconnect() }) {
            store.clearSession()
            store.clearCredentials()
            session = null
            access = null
            show("")
            render()
        }
    }

    private fun sessionExpired() {
        val email = session?.email ?: return
        // clearSession also removes the expired-session marker, so the marker is written after it.
        store.clearSession()
        // Clears the in-memory session and access too, so render shows the sign-in form with the
        // email prefilled.
        store.markSessionExpired(email)
        session = null
        access = null
        show("")
        render()
    }

    private fun refreshStatus() {
        val power = power ?: return
        val up = controller.state() == Tunnel.State.UP
        val health = controller.health()
        power.active = up
        // Shown as a warning when the tunnel is up without a recent handshake.
        power.warning = up && health != TunnelHealth.RECENT_HANDSHAKE
        // Enabled only when no task is running and the phone is set up.
        power.isEnabled = !busy && access?.tunnelReady == true
        // stateDescription exists only on API 30 and above, so older versions skip the spoken
        // state.
        if (Build.VERSION.SDK_INT >= 30) {
            NewerApiCalls.setStateDescription(
                power,
                when {
                    busy -> "Working"
                    up && health == TunnelHealth.RECENT_HANDSHAKE -> "Connected"
                    up -> "Connected, not verified"
                    else -> "Disconnected"
                },
            )
        }
        val details = controller.activePublicMetadata()
        val remaining = controller.diagnosticSecondsRemaining()
        val outcome = controller.diagnosticOutcome()
        // Lines that are null are dropped, and the rest are joined one per line.
        statusLines?.text = listOfNotNull(
            when (health) {
                TunnelHealth.DOWN -> "Disconnected"
                TunnelHealth.WAITING -> "Waiting for the gateway"
                TunnelHealth.RECENT_HANDSHAKE -> "Connected · recent handshake"
                TunnelHealth.STALLED -> "No recent handshake"
                TunnelHealth.UNKNOWN -> "Status unknown"
            },
            controller.transportStatus(),
            details?.let { "Endpoint ${it.endpoint} · Routes ${it.routes} · Apps bypassing ${it.excludedApps}" },
            remaining?.let { "UDP 443 test: $it s left" },
            outcome?.takeIf { remaining == null }?.let {
                "UDP 443 test " + it.endReason.name.lowercase().replace('_', ' ') + ": " + when (it.hadRecentHandshake) {
                    true -> "handshake seen"
                    false -> "no handshake"
                    null -> "no reading"
                }
            },
            controller.relayEndedReason,
            controller.relayBlockedReason,
        ).joinToString("\n")
    }

    /** Runs [task] off the main thread and hands its result or failure back to the main thread. */
    private fun <T> background(task: () -> T, failed: (Exception) -> Unit = ::showFailure, done: (T) -> Unit) {
        // Marks the screen busy and refreshes at once, so the power button is disabled while the
        // task runs.
        busy = true
        refreshStatus()
        worker.execute {
            // Only Exceptions are caught, which makes the cast to Exception below hold. Errors
            // escape on the worker thread.
            val result = try {
                Result.success(task())
            } catch (error: Exception) {
                Result.failure(error)
            }
            main.post {
                // busy is cleared before the isDestroyed check. A destroyed activity gets neither
                // callback.
                busy = false
                if (isDestroyed) return@post
                result.onSuccess(done).onFailure { failed(it as Exception) }
                refreshStatus()
            }
        }
    }

    private fun showFailure(error: Exception) {
        // A 401 while signed in ends the session instead of showing the raw message.
        if (error is SafeApiException && error.httpStatus == 401 && session != null) return sessionExpired()
        show(error.message ?: "Something went wrong. Try again.")
    }

    private fun show(text: String) {
        // Stored so the next render shows the same text.
        message = text
        note?.text = text
    }

    /**
     * Null views, such as a missing note, are skipped.
     */
    private fun add(vararg views: View?) = views.forEach { if (it != null) content.addView(it) }

    /**
     * Converts dp to whole pixels, truncating. For example, at density 2.75, dp(20) gives 55.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun label(text: String, size: Float = 15f, color: Int = palette.text) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        setPadding(0, dp(6), 0, dp(6))
    }

    private fun field(hint: String, variation: Int) = EditText(this).apply {
        this.hint = hint
        // The text variations are combined with TYPE_CLASS_TEXT; for example, the password field
        // becomes text plus password.
        inputType = if (variation == InputType.TYPE_CLASS_NUMBER) variation else InputType.TYPE_CLASS_TEXT or variation
        setTextColor(palette.text)
        setHintTextColor(palette.muted)
    }

    private fun button(text: String, action: () -> Unit) = Button(this).apply {
        this.text = text
        setOnClickListener { action() }
    }

    private fun choices(names: List<String>, checked: Int, chosen: (Int) -> Unit) = RadioGroup(this).apply {
        names.forEachIndexed { index, name ->
            addView(RadioButton(this@MainActivity).apply {
                text = name
                // Ids start at 1 because RadioGroup reports -1 for no selection. check(checked +
                // 1) and chosen(id - 1) convert between these ids and list indexes.
                id = index + 1
                setTextColor(palette.text)
            })
        }
        // The initial check happens before the listener is attached, so it does not call chosen.
        check(checked + 1)
        setOnCheckedChangeListener { _, id -> chosen(id - 1) }
    }

    private companion object {
        /**
         * The request code that onActivityResult matches to recognise the VPN consent result.
         */
        const val VPN_CONSENT = 49
    }
}

/**
 * Normalises the sign-up code in place and enables Create only when the code and the new password
 * can be submitted.
 */
internal fun refreshCreateButton(codeField: EditText, activity: MainActivity, passwordRule: TextView, create: Button) {
    // When normalising changes the text, the field is rewritten and the function returns. The
    // rewrite triggers SignUpCodeWatcher again, and that second run checks the normalised code.
    val code = SignupCodePolicy.normalizeCode(codeField.text)
    if (codeField.text.toString() != code) {
        // setText runs SignUpCodeWatcher again, which refreshes with the normalised code.
        codeField.setText(code)
        // Keeps the cursor at the end after the rewrite.
        codeField.setSelection(code.length)
        return
    }
    // The password is read through the activity. If the field is gone, an empty password is used,
    // which cannot be submitted.
    val password = activity.signUpPassword?.text?.toString().orEmpty()
    val longEnough = SignupCodePolicy.passwordLongEnough(password)
    // Create follows SignupCodePolicy.canSubmit, while the hint below depends only on the password
    // length.
    create.isEnabled = SignupCodePolicy.canSubmit(code, password)
    passwordRule.text = if (longEnough) {
        "Password length is fine."
    } else {
        "Use at least ${SignupCodePolicy.MIN_PASSWORD_LENGTH} characters."
    }
    passwordRule.setTextColor(if (longEnough) activity.palette.success else activity.palette.muted)
}
