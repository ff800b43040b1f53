package net.obralio.commander

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.runBlocking
import net.obralio.commander.auth.BleBeacon
import net.obralio.commander.auth.KeystoreAuth

class MainActivity : FragmentActivity() {

    /** Pending navigation target from a notification tap, if any. */
    private var pendingDeepLinkDeviceId: String? = null

    private val notifPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* granted or not — ignore */ }

    /** Requests BLE advertise permission; starts the beacon when granted. */
    private val blePermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // Beacon start failures are swallowed; the activity continues without advertising.
            try {
                BleBeacon.start(applicationContext)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Asks for BLUETOOTH_ADVERTISE on Android 12+ if it is not granted yet.
     */
    private fun ensureBlePermission() {
        // BLUETOOTH_ADVERTISE is a runtime permission only from Android 12 (S); older versions
        // return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val have = ContextCompat.checkSelfPermission(
            this, Manifest.permission.BLUETOOTH_ADVERTISE,
        ) == PackageManager.PERMISSION_GRANTED
        if (!have) blePermLauncher.launch(Manifest.permission.BLUETOOTH_ADVERTISE)
    }

    private fun ensureNotificationPermission() {
        // POST_NOTIFICATIONS is requested at runtime only from Android 13 (TIRAMISU).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * If the app has been enrolled (KeystoreAuth state or a server token)
     * but is not exempt from battery optimization, opens the system prompt.
     *
     * Re-nudges at most once every 72 hours.
     */
    private fun ensureBackgroundAllowed() {
        try {
            val pm = getSystemService(PowerManager::class.java) ?: return
            if (pm.isIgnoringBatteryOptimizations(packageName)) return

            val prefs = getSharedPreferences("commander_nudges", MODE_PRIVATE)
            val lastAskedAt = prefs.getLong("battery_nudge_at", 0L)
            val now = System.currentTimeMillis()
            // 72 * 60 * 60 * 1000 = 259,200,000 ms. A missing pref reads as 0, so a first run
            // passes this check. A clock moved backwards gives a negative gap and suppresses the
            // nudge.
            if (now - lastAskedAt < 72 * 60 * 60 * 1000L) return

            // Only nudge users who have been enrolled at some point.
            val deviceKeyExists = try {
                // A Keystore error is treated as not enrolled instead of aborting the check.
                KeystoreAuth.isEnrolled
            } catch (e: Exception) {
                false
            }
            // runBlocking holds the main thread until the settings snapshot is read.
            val serverToken = runBlocking { CommanderApp.instance.settings.snapshot().bearerToken }
            if (!deviceKeyExists && serverToken.isNullOrBlank()) return

            // The timestamp is saved before launching, so a failing startActivity still counts as
            // a nudge and waits 72 hours.
            prefs.edit().putLong("battery_nudge_at", now).apply()
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:$packageName"))
            startActivity(intent)
        } catch (e: Exception) {
            // Non-fatal.
            Log.w("MainActivity", "battery nudge skipped: $e")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ensureNotificationPermission()
        ensureBlePermission()
        ensureBackgroundAllowed()
        // Applied before setContent so FLAG_SECURE is already set when the first frame draws.
        applyScreenshotPolicy()
        pendingDeepLinkDeviceId = intent?.getStringExtra("notify_device_id")
        // Pre-seed a pending auth challenge delivered with the launch intent.
        intent?.getStringExtra("auth_challenge_id")
            ?.let { CommanderApp.instance.seedPendingChallenge(it) }
        setContent {
            // Capture once; cleared from state so recompositions don't re-fire navigation.
            val dl = pendingDeepLinkDeviceId
            pendingDeepLinkDeviceId = null
            App(initialDeviceId = dl)
        }
    }

    /**
     * Re-read the Allow-screenshots pref whenever the activity resumes
     * (so toggling it in Settings takes effect on return) — no restart needed.
     */
    override fun onResume() {
        super.onResume()
        applyScreenshotPolicy()
    }

    /**
     * Sets FLAG_SECURE to block screenshots unless Allow Screenshots is on.
     */
    private fun applyScreenshotPolicy() {
        // Allow-screenshots ON → no FLAG_SECURE; OFF → secure.
        if (!CommanderApp.instance.allowScreenshots) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE,
            )
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * Fires when a new intent is delivered to the running activity.
     * Re-seeds the Compose tree with the new target.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the whole composition so navigation starts at the new device; intents without a
        // device id keep the current tree.
        intent.getStringExtra("notify_device_id")?.let { deviceId ->
            setContent { App(initialDeviceId = deviceId) }
        }
        intent.getStringExtra("auth_challenge_id")
            ?.let { CommanderApp.instance.seedPendingChallenge(it) }
    }
}
