package net.obralio.commander.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import net.obralio.commander.net.NotificationItem

/**
 * The foreground service that keeps the app's relay poller ([RelayPoller]) running while the phone
 * is paired, and posts what it brings. Tapping a notification opens the app at what it is about:
 * `notify_device_id` (a computer, or "@admin") or `auth_challenge_id` (a sign-in to approve).
 */
class RelayPollService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        channels(this)
        val ongoing = NotificationCompat.Builder(this, CHANNEL_STATUS)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Connected to your fleet")
            .setOngoing(true)
            .build()
        startForeground(ONGOING_ID, ongoing)
        return START_STICKY
    }

    companion object {
        private const val CHANNEL_STATUS = "relay_status"
        private const val CHANNEL_ALERTS = "relay_alerts"
        private const val ONGOING_ID = 1

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, RelayPollService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, RelayPollService::class.java))
        }

        private fun channels(ctx: Context) {
            val nm = ctx.getSystemService(NotificationManager::class.java)!!
            nm.createNotificationChannel(NotificationChannel(CHANNEL_STATUS, "Relay connection", NotificationManager.IMPORTANCE_MIN))
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ALERTS, "Fleet alerts", NotificationManager.IMPORTANCE_HIGH))
        }

        /** Posts one notification; a [challenge] opens its approval, any other opens its computer. */
        fun post(ctx: Context, item: NotificationItem, challenge: Boolean) {
            channels(ctx)
            val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            when {
                challenge -> open.putExtra("auth_challenge_id", item.id.toString())
                item.kind == "admin" -> open.putExtra("notify_device_id", "@admin")
                item.sourceDeviceId != null -> open.putExtra("notify_device_id", item.sourceDeviceId)
            }
            val tag = if (challenge) "challenge" else "fleet"
            val tap = PendingIntent.getActivity(ctx, "$tag${item.id}".hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val n = NotificationCompat.Builder(ctx, CHANNEL_ALERTS)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(item.title)
                .setContentText(item.body)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build()
            ctx.getSystemService(NotificationManager::class.java)!!.notify(tag, item.id.toInt(), n)
        }
    }
}
