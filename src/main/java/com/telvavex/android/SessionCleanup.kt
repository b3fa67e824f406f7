package com.telvavex.android

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs cleanup actions one at a time, in submission order, on a single daemon thread.
 */
object SessionCleanup {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "telvavex-session-cleanup").apply { isDaemon = true }
    }

    fun submit(action: () -> Unit) {
        // Exceptions are swallowed so one failing action never stops later ones. The daemon thread
        // does not keep the process alive.
        executor.execute {
            try {
                action()
            } catch (_: Exception) {
                // Failures are ignored.
            }
        }
    }
}
