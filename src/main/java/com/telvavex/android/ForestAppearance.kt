/*
 * Keeps the theme choice (dark, light or system) in private shared preferences. Every read or
 * write failure falls back quietly to dark or to false.
 */
package com.telvavex.android

import android.content.Context
import android.content.SharedPreferences

class ForestAppearance(context: Context) {
    /**
     * A null here makes every later load return DARK and every save return false.
     */
    private val preferences: SharedPreferences? = try {
        context.getSharedPreferences("telvavex.appearance", Context.MODE_PRIVATE)
    } catch (e: Exception) {
        null
    }

    fun loadMode(): String = try {
        // A stored value that is not in MODES is ignored, and DARK is returned instead.
        preferences?.getString("theme", DARK)?.takeIf { it in MODES } ?: DARK
    } catch (e: Exception) {
        DARK
    }

    fun saveMode(mode: String): Boolean = try {
        require(mode in MODES)
        // commit writes synchronously and reports success. A mode outside MODES fails require, so
        // the method returns false.
        preferences?.edit()?.putString("theme", mode)?.commit() == true
    } catch (e: Exception) {
        false
    }

    companion object {
        const val DARK = "dark"
        const val LIGHT = "light"
        const val SYSTEM = "system"
        val MODES = listOf(DARK, LIGHT, SYSTEM)
    }
}
