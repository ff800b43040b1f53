package net.obralio.commander.auth

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * BLE proximity auth — the phone advertises a rolling HMAC token in 60s windows, in the Service Data
 * of a known service UUID. Best-effort: needs BLUETOOTH_ADVERTISE (Android 12+); if unavailable we
 * silently don't advertise.
 *
 * token = HMAC-SHA256(secret, floor(epochMs / 60000))[:8]
 */
object BleBeacon {
    /** Fixed service UUID carrying the token. */
    val SERVICE_UUID: UUID = UUID.fromString("6f72e5a0-5a1e-4b6c-9c3a-0d3f2e1c5b7a")
    private const val PREF = "commander_ble"
    private const val KEY = "secret_hex"

    @Volatile private var running = false
    private var ticker: Thread? = null
    @Volatile private var advertiser: BluetoothLeAdvertiser? = null

    /** The long-lived secret (stored as hex). Generated once if missing. */
    private fun secret(ctx: Context): ByteArray {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        var hex = sp.getString(KEY, null)
        if (hex == null) {
            val b = ByteArray(32).also { SecureRandom().nextBytes(it) }
            hex = b.joinToString("") { "%02x".format(it) }
            sp.edit().putString(KEY, hex).apply()
        }
        // Each two hex characters become one byte, so the 64 stored characters yield the 32-byte
        // key.
        return hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    /** Rolling token for the given epoch-minute. */
    fun token(ctx: Context, minute: Long = System.currentTimeMillis() / 60000L): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret(ctx), "HmacSHA256"))
        // The message is the minute as decimal text, and only the first 8 of the 32 HMAC bytes are
        // kept.
        return mac.doFinal(minute.toString().toByteArray()).copyOf(8)
    }

    /** Verify a token (hex) against the current and the two previous minutes (clock skew). */
    fun verify(ctx: Context, hex: String?): Boolean {
        if (hex.isNullOrBlank()) return false
        val now = System.currentTimeMillis() / 60000L
        // Tokens for the current and two previous minutes are accepted, so each token verifies for
        // roughly two to three minutes.
        for (d in 0L..2L) {
            val t = token(ctx, now - d).joinToString("") { "%02x".format(it) }
            // Input is lowercased before comparing against the 16-char lowercase hex token, so
            // uppercase hex also verifies.
            if (t == hex.lowercase(Locale.ROOT)) return true
        }
        return false
    }

    /**
     * The same callback instance must be passed to start and stop for stopAdvertising to end that
     * advertisement.
     */
    private val cb = object : AdvertiseCallback() {}

    /**
     * Below Android 12 there is no BLUETOOTH_ADVERTISE runtime permission, so advertising counts
     * as permitted.
     */
    fun permitted(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED

    @Synchronized
    fun start(ctx: Context) {
        // A second start while running is ignored, so only one ticker thread exists.
        if (running) return
        if (!permitted(ctx)) return
        val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return
        val adv = mgr.adapter?.bluetoothLeAdvertiser ?: return
        advertiser = adv
        running = true
        ticker = Thread {
            while (running) {
                try { restart(ctx) } catch (_: Exception) {}
                // re-roll at the next minute boundary so the token stays valid within the window
                val ms = 60_000L - (System.currentTimeMillis() % 60_000L)
                // The extra 500 ms lands past the boundary so token() reads the new minute; at
                // 45.3 s into a minute this sleeps 15.2 s.
                try { Thread.sleep(ms + 500) } catch (_: InterruptedException) { break }
            }
        }.also { it.isDaemon = true; it.start() }
    }

    // Synchronized with stop(): a restart either ends before stop() stops its advertisement, or
    // runs after it and finds no advertiser.
    @Synchronized
    private fun restart(ctx: Context) {
        val adv = advertiser ?: return
        // The old advertisement is stopped first so the new token replaces it; errors here are
        // ignored.
        try { adv.stopAdvertising(cb) } catch (_: Exception) {}
        // Timeout 0 keeps advertising until explicitly stopped.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .setConnectable(false)
            .setTimeout(0)
            .build()
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceData(ParcelUuid(SERVICE_UUID), token(ctx))
            .build()
        adv.startAdvertising(settings, data, cb)
    }

    @Synchronized
    fun stop() {
        // Clearing the flag before interrupting ends the loop whether the ticker is sleeping or
        // restarting.
        running = false
        ticker?.interrupt(); ticker = null
        try { advertiser?.stopAdvertising(cb) } catch (_: Exception) {}
        advertiser = null
    }
}
