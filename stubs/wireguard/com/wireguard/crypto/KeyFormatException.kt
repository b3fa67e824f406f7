// Stand-in for com.wireguard.crypto (not served here): error for text that is not a 32-byte Base64 key.
package com.wireguard.crypto

class KeyFormatException(message: String) : Exception(message)
