/*
 * Static, Java-callable wrappers that forward each call unchanged to framework members found only
 * on newer API levels.
 */
package com.telvavex.android

import android.app.Notification
import android.window.OnBackInvokedDispatcher

/** Wrappers around framework calls that only exist on newer API levels. */
object NewerApiCalls {
    @JvmStatic
    fun onBackInvokedDispatcher(mainActivity: MainActivity): OnBackInvokedDispatcher =
        mainActivity.onBackInvokedDispatcher

    @JvmStatic
    fun stateDescription(connectionPowerView: ConnectionPowerView): CharSequence? =
        connectionPowerView.stateDescription

    @JvmStatic
    fun setStateDescription(connectionPowerView: ConnectionPowerView, stateDescription: CharSequence?) {
        connectionPowerView.stateDescription = stateDescription
    }

    /**
     * No API level is checked here. The caller must confirm the device supports the typed
     * startForeground overload before calling.
     */
    @JvmStatic
    fun startForeground(tunnelLifetimeService: TunnelLifetimeService, id: Int, notification: Notification, foregroundServiceType: Int) {
        tunnelLifetimeService.startForeground(id, notification, foregroundServiceType)
    }
}
