package net.obralio.commander

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.obralio.commander.service.RelayPollService
import net.obralio.commander.ui.theme.CommanderTheme
import net.obralio.commander.ui.theme.FreezeOsPalette
import net.obralio.commander.ui.theme.LocalPalette
import net.obralio.commander.ui.theme.PaletteHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.relay.RelayStandIn
import stubs.relay.raiseChallenge

@RunWith(RobolectricTestRunner::class)
class CommanderAppTest {
    @get:Rule val compose = createComposeRule()
    private val app: CommanderApp = ApplicationProvider.getApplicationContext()
    private val service = ComponentName(app, RelayPollService::class.java)

    /**
     * PaletteHolder is shared across the process, so each test puts the default palette back, and
     * any running poller is stopped so it cannot keep polling into the next test.
     */
    @After fun tearDown() {
        app.poller?.stop()
        PaletteHolder.set(FreezeOsPalette())
    }

    /**
     * Only notifications carrying a content intent are counted, because the checks below read
     * their ids from that intent's extras.
     */
    private fun posted(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { it.contentIntent != null }

    private fun Notification.extra(name: String): String? = shadowOf(contentIntent).savedIntent.getStringExtra(name)

    @Test fun bearerTokenRunsThePollerWhichPostsNotificationsAndAppliesTheTheme() {
        val relay = RelayStandIn.start { computer("pc-7") }
        // The accent "#A1B2C3" is expected back below as Color(0xFFA1B2C3), an opaque colour with
        // the same red, green and blue.
        relay.fleet.theme = buildJsonObject { put("theme", "t"); put("palette", buildJsonObject { put("accent", "#A1B2C3") }) }
        relay.fleet.notify("alert", "Disk full", sourceDeviceId = "pc-7")
        relay.fleet.notify("admin", "New user waiting")
        val challenge = relay.fleet.raiseChallenge()
        // Both colours are written from inside composition, so after recomposition they hold what
        // the theme actually supplied.
        var primary = Color.Unspecified
        var accent = Color.Unspecified
        compose.setContent {
            CommanderTheme {
                primary = MaterialTheme.colorScheme.primary
                accent = LocalPalette.current.accent
            }
        }

        runBlocking { app.settings.setBearer(relay.fleet.issueToken()) }
        // Three posts are expected: the two notify calls plus the raised challenge.
        eventually { posted().size == 3 }
        assertEquals(service, shadowOf(app).nextStartedService.component)
        val byTitle = posted().associateBy { it.extras.getString(Notification.EXTRA_TITLE) }
        assertEquals("pc-7", byTitle.getValue("Disk full").extra("notify_device_id"))
        // A notification with no source device carries "@" plus its kind, here "@admin", as its
        // device id.
        assertEquals("@admin", byTitle.getValue("New user waiting").extra("notify_device_id"))
        assertEquals(challenge.id.toString(), byTitle.getValue("Approve sign-in?").extra("auth_challenge_id"))
        // The relay must see every notification acknowledged and the challenge marked as notified.
        eventually { relay.fleet.notifications.all { it.acked } && challenge.notified }
        compose.waitForIdle()
        // The fleet accent must show up both as the scheme's primary colour and as the palette
        // accent.
        assertEquals(Color(0xFFA1B2C3), primary)
        assertEquals(Color(0xFFA1B2C3), accent)

        // Clearing the token stops the service and the poller: a restart polls again at once.
        runBlocking { app.settings.wipeCredentials() }
        eventually { shadowOf(app).nextStoppedService?.component == service }
        relay.fleet.notify("alert", "Back up", sourceDeviceId = "pc-7")
        runBlocking { app.settings.setBearer(relay.fleet.issueToken()) }
        // "Back up" was raised while the service was stopped, so seeing it posted shows that the
        // restarted poller reached it.
        eventually { posted().any { it.extras.getString(Notification.EXTRA_TITLE) == "Back up" } }
    }

    @Test fun pendingChallengeAndScreenshotsFollowTheirSources() {
        app.seedPendingChallenge("42")
        assertEquals("42", app.pendingChallenge.value)
        app.clearPendingChallenge()
        assertNull(app.pendingChallenge.value)

        // Screenshots start out disallowed, and the flag follows each change to the stored
        // setting.
        assertEquals(false, app.allowScreenshots)
        runBlocking { app.settings.setAllowScreenshots(true) }
        eventually { app.allowScreenshots }
        runBlocking { app.settings.setAllowScreenshots(false) }
        eventually { !app.allowScreenshots }
    }
}
