// Stand-in for com.wireguard.config (not served here): error for a structurally invalid configuration.
package com.wireguard.config

class BadConfigException(message: String) : Exception(message)
