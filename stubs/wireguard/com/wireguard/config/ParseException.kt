// Stand-in for com.wireguard.config (not served here): error for a value that cannot be parsed.
package com.wireguard.config

class ParseException(message: String) : Exception(message)
