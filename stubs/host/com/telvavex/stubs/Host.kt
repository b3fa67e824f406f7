// Stand-in for the phone around the app when it runs under Robolectric (the host): the keystore
// and service stand-ins, the setting that points pinned hosts here, and a usable network.
package com.telvavex.stubs

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object Host {
    fun prepare(context: Context = RuntimeEnvironment.getApplication()) {
        AndroidKeyStoreStub.install()
        ControlPlaneStub.start()
        // Robolectric's networks lack these, and the app only uses a validated, non-VPN network.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        val manager = context.getSystemService(ConnectivityManager::class.java)
        manager.allNetworks.forEach { shadowOf(manager).setNetworkCapabilities(it, capabilities) }
    }
}
