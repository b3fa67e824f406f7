/*
 * Keeps a foreground service alive only while WireGuardController reports the tunnel UP or an
 * operation in progress. ensureStarted asks for a foreground start, and onStartCommand then
 * promotes the service with a health notification and schedules refresh on the main looper every
 * five seconds. Each refresh asks BackgroundTunnelPolicy whether to keep running; when it says no,
 * the service stops itself, and otherwise it requests a health update, reposts the notification
 * and schedules itself again. onDestroy removes any pending refresh, so no tick runs after the
 * service ends.
 */
package com.telvavex.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.wireguard.android.backend.Tunnel

/** Keeps the process in the foreground while a tunnel runs, with a notification of its health. */
class TunnelLifetimeService : Service() {
    /**
     * The main-looper handler runs refresh on the same thread as onStartCommand and onDestroy, so
     * removeCallbacks in either one cancels a pending tick.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val refresh = object : Runnable {
        override fun run() {
            val controller = WireGuardController.getInstance(this@TunnelLifetimeService)
            if (!BackgroundTunnelPolicy.keepServiceRunning(
                    controller.state() == Tunnel.State.UP,
                    controller.operationInProgress,
                )
            ) {
                stopSelf()
                return
            }
            controller.requestHealthUpdate()
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(controller.health()))
            // The tick reschedules itself only on this path, so a stop ends the loop without a
            // further post.
            handler.postDelayed(this, REFRESH_MILLIS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "VPN connection", NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = notification(WireGuardController.getInstance(this).health())
        // API 29 and later pass a foreground service type through NewerApiCalls, while older
        // releases use the two-argument startForeground.
        if (Build.VERSION.SDK_INT >= 29) {
            NewerApiCalls.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // Removing before posting keeps a single refresh chain when the service receives repeated
        // start commands.
        handler.removeCallbacks(refresh)
        handler.postDelayed(refresh, REFRESH_MILLIS)
        // If the system kills the process, the service is not recreated until something starts it
        // again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(refresh)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notification(health: TunnelHealth): Notification =
        Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(BackgroundTunnelPolicy.notificationText(health))
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()

    companion object {
        private const val CHANNEL_ID = "tunnel"
        private const val NOTIFICATION_ID = 49
        private const val REFRESH_MILLIS = 5_000L

        // startForegroundService obliges onStartCommand to call startForeground, which it does
        // before scheduling anything.
        fun ensureStarted(context: Context) {
            context.startForegroundService(Intent(context, TunnelLifetimeService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, TunnelLifetimeService::class.java))
        }
    }
}
