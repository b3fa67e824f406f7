package com.telvavex.android

/** The outcome of a tap on a location row. */
enum class LocationTap {
    /**
     * LocationTapPolicy.decide returns exactly one of these per tap.
     */
    UNAVAILABLE, BUSY, SIGN_IN, ALREADY_CONNECTED, RECOVER, CONNECT, SWITCH
}
