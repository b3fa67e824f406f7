package com.telvavex.android

/** This phone's WireGuard identity, both keys in standard Base64. */
data class WireGuardKeys(val privateKey: String, val publicKey: String)
