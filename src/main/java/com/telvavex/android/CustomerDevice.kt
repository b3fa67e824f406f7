/*
 * Holds one customer device record and its WireGuard public key.
 */
package com.telvavex.android

data class CustomerDevice(
    val id: String,
    val displayName: String,
    val status: String,
    val wireGuardPublicKey: String,
)
