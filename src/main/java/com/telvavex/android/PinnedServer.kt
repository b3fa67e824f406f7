package com.telvavex.android

import okhttp3.Dns

/** The api origin pinned to a fixed address. */
object PinnedServer {
    const val ADDRESS = "203.0.113.10"
    const val BASE_URL = "https://server.example"
    const val HOST = "server.example"
    /**
     * HOST must match BASE_URL's host, or the resolver refuses it.
     */
    private val api = PinnedHost(HOST, ADDRESS)
    val dns: Dns = api.dns
}
