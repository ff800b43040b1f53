package net.obralio.commander.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.File
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import net.obralio.commander.net.RelayClient

private val Context.dataStore by preferencesDataStore("commander_settings")

/**
 * Persistent app configuration backed by DataStore.
 *
 * Secrets (Bearer token, client-cert password, mail password) are stored
 * sealed via [SecretVault]. The client cert (.p12) itself sits in
 * app-private storage (filesDir); only its path is kept here.
 */
class Settings(private val ctx: Context) {

    private val store get() = ctx.dataStore

    val relayBaseUrl: Flow<String> = store.data.map { prefs ->
        prefs[KEY_RELAY_URL] ?: DEFAULT_RELAY_URL
    }

    // Secrets are stored sealed (SecretVault) and opened here —
    // Flow consumers see plaintext, the preferences file on disk
    // never does. See migrateSecrets().
    val bearerToken: Flow<String?> = store.data.map { prefs ->
        prefs[KEY_BEARER]?.let { SecretVault.open(it) }
    }

    val clientP12Path: Flow<String?> = store.data.map { it[KEY_P12_PATH] }
    val clientP12Password: Flow<String?> = store.data.map { prefs ->
        prefs[KEY_P12_PASS]?.let { SecretVault.open(it) }
    }
    val defaultDeviceId: Flow<String?> = store.data.map { it[KEY_DEFAULT_DEVICE] }
    val devicesCacheJson: Flow<String?> = store.data.map { it[KEY_DEVICES_CACHE] }

    // Email-account credentials; the password is stored sealed.
    val emailAddress: Flow<String?> = store.data.map { it[KEY_EMAIL_ADDR] }
    val emailPassword: Flow<String?> = store.data.map { prefs ->
        prefs[KEY_EMAIL_PASS]?.let { SecretVault.open(it) }
    }

    // PIN gate: a salted hash — never the PIN itself — plus the
    // epoch-ms until which the app stays unlocked after the last
    // successful PIN.
    val appPinHash: Flow<String?> = store.data.map { it[KEY_APP_PIN_HASH] }
    val appUnlockedUntil: Flow<Long?> = store.data.map { it[KEY_APP_UNLOCKED_UNTIL] }

    // Email signature text.
    val emailSignature: Flow<String?> = store.data.map { it[KEY_EMAIL_SIG] }

    // In-progress email draft as JSON.
    val emailDraftJson: Flow<String?> = store.data.map { it[KEY_EMAIL_DRAFT] }

    // Opt-in remote log forwarding to the fleet relay; off by default.
    val forwardLogs: Flow<Boolean> = store.data.map { it[KEY_FORWARD_LOGS] ?: false }

    suspend fun setForwardLogs(v: Boolean) =
        store.edit { it[KEY_FORWARD_LOGS] = v }

    // Whether screenshots are allowed; off by default.
    val allowScreenshots: Flow<Boolean> = store.data.map { it[KEY_ALLOW_SCREENSHOTS] ?: false }

    suspend fun setAllowScreenshots(v: Boolean) =
        store.edit { it[KEY_ALLOW_SCREENSHOTS] = v }

    // Random install id, created on first use.
    suspend fun installId(): String {
        var id = ""
        store.edit { p ->
            var current = p[KEY_INSTALL_ID]
            if (current.isNullOrEmpty()) {
                val bytes = ByteArray(8).also { SecureRandom().nextBytes(it) }
                current = bytes.joinToString("") { "%02x".format(it) }
                p[KEY_INSTALL_ID] = current
            }
            id = current
        }
        return id
    }

    // Consecutive wrong-PIN counter, checked against PIN_MAX_FAILURES.
    val pinFailures: Flow<Int> = store.data.map { it[KEY_PIN_FAILURES] ?: 0 }

    suspend fun recordPinFailure(): Int {
        var out = 0
        store.edit { p -> val cur = (p[KEY_PIN_FAILURES] ?: 0) + 1; p[KEY_PIN_FAILURES] = cur; out = cur }
        return out
    }

    suspend fun clearPinFailures() =
        store.edit { p -> p.remove(KEY_PIN_FAILURES) }

    // Active release channel.
    val installChannel: Flow<String> = store.data.map { it[KEY_INSTALL_CHANNEL] ?: DEFAULT_INSTALL_CHANNEL }

    suspend fun setInstallChannel(v: String) = store.edit { it[KEY_INSTALL_CHANNEL] = v }

    // Cached ISO metadata; a null version clears it.
    suspend fun setCachedIso(version: String?, filename: String?, sha256: String?, size: Long?) =
        store.edit { p ->
            if (version == null) {
                listOf(KEY_CACHED_ISO_VER, KEY_CACHED_ISO_FILE, KEY_CACHED_ISO_SHA, KEY_CACHED_ISO_SIZE)
                    .forEach { p.remove(it) }
            } else {
                p[KEY_CACHED_ISO_VER] = version
                filename?.let { p[KEY_CACHED_ISO_FILE] = it }
                sha256?.let { p[KEY_CACHED_ISO_SHA] = it }
                size?.let { p[KEY_CACHED_ISO_SIZE] = it }
            }
        }

    // Point-in-time view of all settings.
    data class Snapshot(
        val relayBaseUrl: String,
        val bearerToken: String?,
        val clientP12Path: String?,
        val clientP12Password: String?,
        val bearerRotatedAt: Long? = null,
        val defaultDeviceId: String? = null,
        val devicesCacheJson: String? = null,
        val emailAddress: String? = null,
        val emailPassword: String? = null,
        val appPinHash: String? = null,
        val appUnlockedUntil: Long? = null,
        val installChannel: String = DEFAULT_INSTALL_CHANNEL,
        val cachedIsoVersion: String? = null,
        val cachedIsoFilename: String? = null,
        val cachedIsoSha256: String? = null,
        val cachedIsoSize: Long? = null,
        val activeProvisionJson: String? = null,
    ) {
        /** True when a non-blank PIN hash is stored. */
        val hasPin: Boolean get() = !appPinHash.isNullOrBlank()

        /** PIN-gated and currently unlocked? When no PIN is configured
         *  the app is always "unlocked"; otherwise the unlock TTL
         *  must not have expired. */
        val isUnlocked: Boolean
            get() = appPinHash == null ||
                    (appUnlockedUntil ?: 0L) > System.currentTimeMillis()
    }

    suspend fun snapshot(): Snapshot {
        val prefs = store.data.first()
        return Snapshot(
            relayBaseUrl = prefs[KEY_RELAY_URL] ?: DEFAULT_RELAY_URL,
            bearerToken = SecretVault.open(prefs[KEY_BEARER]),
            clientP12Path = prefs[KEY_P12_PATH],
            clientP12Password = SecretVault.open(prefs[KEY_P12_PASS]),
            bearerRotatedAt = prefs[KEY_BEARER_ROTATED_AT],
            defaultDeviceId = prefs[KEY_DEFAULT_DEVICE],
            devicesCacheJson = prefs[KEY_DEVICES_CACHE],
            emailAddress = prefs[KEY_EMAIL_ADDR],
            emailPassword = SecretVault.open(prefs[KEY_EMAIL_PASS]),
            appPinHash = prefs[KEY_APP_PIN_HASH],
            appUnlockedUntil = prefs[KEY_APP_UNLOCKED_UNTIL],
            installChannel = prefs[KEY_INSTALL_CHANNEL] ?: DEFAULT_INSTALL_CHANNEL,
            cachedIsoVersion = prefs[KEY_CACHED_ISO_VER],
            cachedIsoFilename = prefs[KEY_CACHED_ISO_FILE],
            cachedIsoSha256 = prefs[KEY_CACHED_ISO_SHA],
            cachedIsoSize = prefs[KEY_CACHED_ISO_SIZE],
            activeProvisionJson = prefs[KEY_ACTIVE_PROVISION],
        )
    }

    /** Persist the most-recently-applied provision archive; null clears it. */
    suspend fun setActiveProvision(json: String?) =
        store.edit { p -> if (json == null) p.remove(KEY_ACTIVE_PROVISION) else p[KEY_ACTIVE_PROVISION] = json }

    /** Install a PIN: store only a salted hash. A null or blank PIN removes it. */
    suspend fun setAppPin(pin: String?) =
        store.edit { prefs -> prefs.setAppPin(pin) }

    /** Verify against the stored salted hash. */
    suspend fun verifyPin(pin: String): Boolean {
        val stored = store.data.first()[KEY_APP_PIN_HASH] ?: return false
        return verifyPinHash(pin, stored)
    }

    /** Arm the unlock window — call right after a correct PIN. */
    suspend fun markUnlocked() =
        store.edit { prefs -> prefs[KEY_APP_UNLOCKED_UNTIL] = System.currentTimeMillis() + UNLOCK_DURATION_MS }

    /** Drop the unlock window immediately. */
    suspend fun lockNow() =
        store.edit { prefs -> prefs[KEY_APP_UNLOCKED_UNTIL] = 0L }

    suspend fun setEmailSignature(v: String) =
        store.edit { it[KEY_EMAIL_SIG] = v }

    suspend fun setEmailDraft(json: String?) =
        store.edit { if (json == null) it.remove(KEY_EMAIL_DRAFT) else it[KEY_EMAIL_DRAFT] = json }

    suspend fun setRelayBaseUrl(v: String) {
        val trimmed = v.trimEnd('/')
        // Reject anything that isn't an allowed fleet URL.
        require(RelayClient.isAllowedFleetUrl(trimmed)) {
            "Not a FreezeOS fleet URL: $trimmed"
        }
        store.edit { it[KEY_RELAY_URL] = trimmed }
    }

    suspend fun setBearer(v: String) =
        store.edit { it[KEY_BEARER] = SecretVault.seal(v) }

    suspend fun setClientP12(path: String, password: String) =
        store.edit {
            it[KEY_P12_PATH] = path
            it[KEY_P12_PASS] = SecretVault.seal(password)
        }

    suspend fun setBearerRotatedAt(millis: Long) =
        store.edit { it[KEY_BEARER_ROTATED_AT] = millis }

    suspend fun setDefaultDeviceId(v: String) =
        store.edit { it[KEY_DEFAULT_DEVICE] = v }

    suspend fun setDevicesCacheJson(v: String) =
        store.edit { it[KEY_DEVICES_CACHE] = v }

    suspend fun setEmailCredentials(address: String?, password: String?) =
        store.edit { setEmailCredentialsEdit(address, password, it) }

    /**
     * Reset every credential the app holds: Bearer token, device-cert
     * path + password, PIN hash + unlock TTL + failure count, email
     * account, default device, devices cache and the active provision,
     * plus the cached files under filesDir and cacheDir with the cached
     * ISO's metadata. The relay URL is kept.
     */
    suspend fun wipeCredentials() {
        store.edit { prefs ->
            prefs.remove(KEY_BEARER)
            prefs.remove(KEY_BEARER_ROTATED_AT)
            prefs.remove(KEY_P12_PATH)
            prefs.remove(KEY_P12_PASS)
            prefs.remove(KEY_APP_PIN_HASH)
            prefs.remove(KEY_APP_UNLOCKED_UNTIL)
            prefs.remove(KEY_PIN_FAILURES)
            prefs.remove(KEY_DEFAULT_DEVICE)
            prefs.remove(KEY_DEVICES_CACHE)
            prefs.remove(KEY_EMAIL_ADDR)
            prefs.remove(KEY_EMAIL_PASS)
            // Last applied provision archive.
            prefs.remove(KEY_ACTIVE_PROVISION)
            // The ISO they describe is deleted below.
            listOf(KEY_CACHED_ISO_VER, KEY_CACHED_ISO_FILE, KEY_CACHED_ISO_SHA, KEY_CACHED_ISO_SIZE)
                .forEach { prefs.remove(it) }
        }
        // Also drop on-disk caches: the client cert, filesDir/provision/,
        // filesDir/iso/, filesDir/apk/ and cacheDir/music_* files.
        runCatching {
            File(ctx.filesDir, "client.p12").delete()
            File(ctx.filesDir, "provision").deleteRecursively()
            File(ctx.filesDir, "iso").deleteRecursively()
            File(ctx.filesDir, "apk").deleteRecursively()
            ctx.cacheDir.listFiles()?.forEach { f ->
                if (f.name.startsWith("music_")) f.delete()
            }
        }
    }

    /**
     * One-time migration of plaintext secrets: anything not yet
     * [SecretVault]-sealed is sealed in place so the preferences file
     * on disk never holds it again. Idempotent — a second run finds
     * nothing plaintext and writes nothing.
     */
    suspend fun migrateSecrets() {
        val prefs = store.data.first()
        val fixed = mutableListOf<Pair<Preferences.Key<String>, String?>>()
        for (key in listOf(KEY_BEARER, KEY_P12_PASS, KEY_EMAIL_PASS)) {
            val raw = prefs[key] ?: continue
            if (SecretVault.isSealed(raw)) {
                // Sealed but no longer decryptable: drop it.
                if (SecretVault.open(raw) == null) fixed += key to null
                continue
            }
            val sealed = SecretVault.seal(raw)
            if (SecretVault.isSealed(sealed)) fixed += Pair(key, sealed)
        }
        if (fixed.isEmpty()) return
        store.edit { e ->
            for ((key, v) in fixed) if (v == null) e.remove(key) else e[key] = v
        }
    }

    companion object {
        const val DEFAULT_RELAY_URL = "https://relay.example/api/fleet/commander"
        const val DEFAULT_INSTALL_CHANNEL = "stable"
        // Maximum number of consecutive wrong PINs.
        const val PIN_MAX_FAILURES = 10
        // How long a correct PIN keeps the app unlocked.
        internal const val UNLOCK_DURATION_MS = 15 * 60 * 1000L

        internal val KEY_RELAY_URL = stringPreferencesKey("relay_url")
        internal val KEY_BEARER = stringPreferencesKey("bearer")
        internal val KEY_BEARER_ROTATED_AT = longPreferencesKey("bearer_rotated_at")
        internal val KEY_P12_PATH = stringPreferencesKey("p12_path")
        internal val KEY_P12_PASS = stringPreferencesKey("p12_pass")
        internal val KEY_DEFAULT_DEVICE = stringPreferencesKey("default_device_id")
        internal val KEY_DEVICES_CACHE = stringPreferencesKey("devices_cache_json")
        internal val KEY_EMAIL_ADDR = stringPreferencesKey("email_address")
        internal val KEY_EMAIL_PASS = stringPreferencesKey("email_password")
        internal val KEY_APP_PIN_HASH = stringPreferencesKey("app_pin_hash")
        internal val KEY_APP_UNLOCKED_UNTIL = longPreferencesKey("app_unlocked_until")
        internal val KEY_EMAIL_SIG = stringPreferencesKey("email_signature")
        internal val KEY_EMAIL_DRAFT = stringPreferencesKey("email_draft_json")
        internal val KEY_INSTALL_CHANNEL = stringPreferencesKey("install_channel")
        internal val KEY_CACHED_ISO_VER = stringPreferencesKey("cached_iso_version")
        internal val KEY_CACHED_ISO_FILE = stringPreferencesKey("cached_iso_filename")
        internal val KEY_CACHED_ISO_SHA = stringPreferencesKey("cached_iso_sha256")
        internal val KEY_CACHED_ISO_SIZE = longPreferencesKey("cached_iso_size")
        internal val KEY_ACTIVE_PROVISION = stringPreferencesKey("active_provision")
        internal val KEY_FORWARD_LOGS = booleanPreferencesKey("forward_logs")
        internal val KEY_INSTALL_ID = stringPreferencesKey("install_id")
        internal val KEY_ALLOW_SCREENSHOTS = booleanPreferencesKey("allow_screenshots")
        internal val KEY_PIN_FAILURES = intPreferencesKey("pin_failures")
        internal val KEY_SYNCED_VAULT = stringPreferencesKey("synced_vault")

        // ── PIN at rest ───────────────────────────────────────────
        //
        // The PIN never touches disk; only a salted key-derivation
        // hash at 200 000 iterations is stored, together with its
        // salt and iteration count.
        private const val PIN_ITERATIONS = 200_000
        private const val PIN_SALT_BYTES = 16
        private const val PIN_ALGORITHM = "PBKDF2WithHmacSHA256"
        // Stored form: "pbkdf2$<salt hex>$<iterations>$<hash hex>".
        private const val PIN_PREFIX = "pbkdf2"

        internal fun hashPin(pin: String): String {
            val salt = ByteArray(PIN_SALT_BYTES).also { SecureRandom().nextBytes(it) }
            val spec = PBEKeySpec(pin.toCharArray(), salt, PIN_ITERATIONS, 256)
            val h = SecretKeyFactory.getInstance(PIN_ALGORITHM).generateSecret(spec).encoded
            return listOf(PIN_PREFIX, salt.toHex(), PIN_ITERATIONS, h.toHex()).joinToString("$")
        }

        private fun verifyPinHash(pin: String, stored: String): Boolean {
            val parts = stored.split('$')
            if (parts.size != 4 || parts[0] != PIN_PREFIX) return false
            val salt = parts[1].fromHex()
            val iters = parts[2].toIntOrNull() ?: return false
            val expected = parts[3].fromHex()
            val spec = PBEKeySpec(pin.toCharArray(), salt, iters, expected.size * 8)
            val computed = SecretKeyFactory.getInstance(PIN_ALGORITHM).generateSecret(spec).encoded
            // Constant-time compare.
            return computed.size == expected.size &&
                computed.indices.fold(0) { acc, i -> acc or (computed[i].toInt() xor expected[i].toInt()) } == 0
        }

        private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }
        private fun String.fromHex(): ByteArray {
            val out = ByteArray(length / 2)
            for (i in out.indices) {
                out[i] = ((this[i * 2].digitToInt(16) shl 4) or this[i * 2 + 1].digitToInt(16)).toByte()
            }
            return out
        }
    }
}
