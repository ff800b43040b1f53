/*
 * Runs Settings against the real preferences DataStore in the Robolectric application's files
 * folder and checks both what Settings returns and what the store holds. settingsStore reaches the
 * raw store behind Settings, so a test can plant a value as an older version would have written
 * it, or read a value in its stored form. Each test builds a new Settings over the same
 * application context.
 */
package net.obralio.commander.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.obralio.commander.settingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var settings: Settings

    @Before fun setUp() {
        settings = Settings(ctx)
    }

    /**
     * The PIN is stored only as a hash, is checked by verifyPin, and switches the unlock window.
     */
    @Test fun pinIsHashedVerifiedAndGatesTheUnlockWindow() = runBlocking {
        settings.setAppPin("2468")
        val snap = settings.snapshot()
        assertTrue(snap.hasPin)
        // This only checks that the PIN digits are not in the stored string; it does not test the
        // hashing scheme.
        assertFalse(snap.appPinHash!!.contains("2468"))
        assertTrue(settings.verifyPin("2468"))
        assertFalse(settings.verifyPin("2469"))
        // Setting a PIN unlocks; lockNow closes the window, markUnlocked opens it again.
        assertTrue(settings.snapshot().isUnlocked)
        settings.lockNow()
        assertFalse(settings.snapshot().isUnlocked)
        settings.markUnlocked()
        assertTrue(settings.snapshot().isUnlocked)
        settings.setAppPin(null)
        assertFalse(settings.snapshot().hasPin)
        assertFalse(settings.verifyPin("2468"))
    }

    @Test fun pinFailuresAreCountedAndCleared() = runBlocking {
        // Clearing first makes the counts start at zero whatever the store held before.
        settings.clearPinFailures()
        assertEquals(1, settings.recordPinFailure())
        assertEquals(2, settings.recordPinFailure())
        // The flow reads back the same count that the last recordPinFailure returned.
        assertEquals(2, settings.pinFailures.first())
        settings.clearPinFailures()
        assertEquals(0, settings.pinFailures.first())
    }

    @Test fun secretsAreSealedOnDiskAndOldPlainOnesMigrated() = runBlocking {
        settings.setBearer("bearer-secret-123")
        settings.setEmailCredentials("me@mail.example", "mail-secret-456")
        assertEquals("bearer-secret-123", settings.bearerToken.first())
        assertEquals("mail-secret-456", settings.snapshot().emailPassword)
        // ISO-8859-1 maps each byte to one char, so a secret stored in plain text would show up as
        // a substring of the file.
        val onDisk = File(ctx.filesDir, "datastore/commander_settings.preferences_pb").readText(Charsets.ISO_8859_1)
        assertFalse(onDisk.contains("bearer-secret-123"))
        assertFalse(onDisk.contains("mail-secret-456"))

        // A value written plain by an older version is sealed in place.
        settingsStore(ctx).edit { it[Settings.KEY_P12_PASS] = "p12-plain-789" }
        // migrateSecrets finds the plain value and rewrites it sealed. The raw read sees the
        // sealed form, while clientP12Password still gives back the plain text.
        settings.migrateSecrets()
        val raw = settingsStore(ctx).data.first()[Settings.KEY_P12_PASS]!!
        assertTrue(SecretVault.isSealed(raw))
        assertEquals("p12-plain-789", settings.clientP12Password.first())
        // Sealed but undecryptable: dropped.
        settingsStore(ctx).edit { it[Settings.KEY_P12_PASS] = "v1:AAAAAAAAAAAAAAAAAAAAAAAAAAAA" }
        // A string that looks sealed but does not decrypt is removed from the store, not kept or
        // returned.
        settings.migrateSecrets()
        assertNull(settingsStore(ctx).data.first()[Settings.KEY_P12_PASS])
    }

    @Test fun wipeCredentialsDropsSecretsAndCachedFiles() = runBlocking {
        settings.setBearer("t")
        settings.setAppPin("1111")
        settings.setDefaultDeviceId("dev-1")
        // These files stand for a downloaded APK and a cached music track. wipeCredentials must
        // delete both, as well as clearing the bearer, the PIN hash and the default device.
        val apk = File(ctx.filesDir, "apk/a.apk").apply { parentFile!!.mkdirs(); writeText("x") }
        val music = File(ctx.cacheDir, "music_x.mp3").apply { writeText("x") }
        settings.wipeCredentials()
        val s = settings.snapshot()
        assertNull(s.bearerToken)
        assertNull(s.appPinHash)
        assertNull(s.defaultDeviceId)
        assertFalse(apk.exists())
        assertFalse(music.exists())
    }

    @Test fun relayUrlMustBeAFleetUrl() = runBlocking {
        settings.setRelayBaseUrl("https://portal.example/api/fleet/commander/")
        // The trailing slash is trimmed before the URL is saved.
        assertEquals("https://portal.example/api/fleet/commander", settings.relayBaseUrl.first())
        // Another host, a scheme that is not HTTPS, and text that is not a URL must each throw
        // IllegalArgumentException and leave the saved URL unchanged.
        for (bad in listOf("https://evil.example/api/fleet/commander", "http://relay.example/api/fleet/commander", "not a url")) {
            try {
                settings.setRelayBaseUrl(bad)
                fail("accepted $bad")
            } catch (_: IllegalArgumentException) {
            }
        }
        assertEquals("https://portal.example/api/fleet/commander", settings.relayBaseUrl.first())
        // Restores the default relay URL so the store does not keep the test value.
        settings.setRelayBaseUrl(Settings.DEFAULT_RELAY_URL)
    }
}
