// Stand-in for com.wireguard.android.backend (not served here): a named tunnel that hears about state changes.
package com.wireguard.android.backend

interface Tunnel {
    fun getName(): String

    fun onStateChange(newState: State)

    enum class State { DOWN, TOGGLE, UP }
}
