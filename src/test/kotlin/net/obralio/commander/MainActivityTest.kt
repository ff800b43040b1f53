package net.obralio.commander

import android.content.Intent
import android.view.WindowManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.relay.RelayStandIn
import stubs.relay.raiseChallenge
import stubs.relay.systemFacts

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: CommanderApp = ApplicationProvider.getApplicationContext()
    private lateinit var code: String
    /**
     * Tests wait for the kernel string to prove a device page opened; the pair code is captured
     * for typing into the pairing form.
     */
    private val relay = RelayStandIn.start {
        computer("pc-1", "alpha", mine = true).systemFacts().kernel = "6.12.9-main"
        code = issuePairCode()
    }

    /**
     * Matches text as a substring and polls for up to 20 seconds; it only waits, so later clicks
     * still look nodes up by their own text.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun start(extras: Intent.() -> Unit = {}): ActivityScenario<MainActivity> =
        ActivityScenario.launch(Intent(app, MainActivity::class.java).apply(extras))

    @Test fun firstRunSetsAPinPairsAndOpensADevice() {
        start().use {
            waitFor("Confirm PIN")
            compose.onNodeWithText("PIN").performTextInput("2468")
            compose.onNodeWithText("Confirm PIN").performTextInput("2468")
            compose.onNodeWithText("Save PIN").performClick()
            waitFor("Pair now")
            // Two nodes show "Pair now" at this point; index 1 clicks the second one.
            compose.onAllNodes(hasText("Pair now"))[1].performClick()
            compose.onNodeWithText("Enter code instead").performClick()
            compose.onNodeWithText("Pair code").performTextInput(code)
            compose.onNodeWithText("Pair").performClick()
            waitFor("Paired as")
            compose.onNodeWithText("Done").performClick()
            waitFor("alpha")
            compose.onNodeWithText("alpha").performClick()
            waitFor("6.12.9-main")
        }
        // Checked after the scenario closes: the PIN typed on first run is the one stored.
        assertTrue(runBlocking { app.settings.verifyPin("2468") })
    }

    @Test fun devicesLeadToTheProfileAndTheUsbWriter() {
        runBlocking { app.settings.setAppPin("1357") }
        pairWith(relay)
        start().use {
            waitFor("Profile")
            compose.onNodeWithText("Profile").performClick()
            waitFor("Log out")
            compose.onNodeWithContentDescription("Back").performClick()
            waitFor("Pair phone")
            compose.onNodeWithText("Pair phone").performClick()
            compose.onNodeWithText("install USB stick", substring = true).performClick()
            waitFor("Installer USB")
        }
    }

    @Test fun aNotificationsDeviceOpensBehindThePin() {
        // Locking first makes the launch stop at the Unlock screen, and the device page opens only
        // after the PIN is entered.
        runBlocking { app.settings.setAppPin("1357"); app.settings.lockNow() }
        pairWith(relay)
        start { putExtra("notify_device_id", "pc-1") }.use {
            waitFor("Unlock")
            compose.onNodeWithText("PIN").performTextInput("1357")
            compose.onNodeWithText("Unlock").performClick()
            waitFor("6.12.9-main")
        }
    }

    @Test fun aSignInChallengeOpensItsApproval() {
        runBlocking { app.settings.setAppPin("1357") }
        pairWith(relay)
        val challenge = relay.fleet.raiseChallenge(numberCode = "47")
        // The challenge's number code "47" must appear on screen, and the pending challenge is
        // cleared once the activity has taken it.
        start { putExtra("auth_challenge_id", challenge.id.toString()) }.use { waitFor("47") }
        assertEquals(null, app.pendingChallenge.value)
    }

    @Test fun theProfilePagesSwitchesAllowScreenshotsAndForwardLogs() {
        // Reads the window flags on the activity's thread through onActivity.
        fun secure(s: ActivityScenario<MainActivity>): Boolean {
            var flags = 0
            s.onActivity { flags = it.window.attributes.flags }
            return flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        }
        runBlocking { app.settings.setAppPin("1357") }
        pairWith(relay)
        start().use {
            // With screenshots not allowed, the window starts secure.
            assertTrue(secure(it))
            waitFor("Profile")
            compose.onNodeWithText("Profile").performClick()
            // Sent while forwarding is off; the check after enabling proves none of these lines
            // reached the relay.
            app.logForwarder.send("probe", "while off")
            app.logForwarder.reportError("probe", "while off")
            compose.onNodeWithText("Forward app logs").performClick()
            // Waits until the toggle has been saved before sending, so "while on" is sent only
            // after forwarding is on.
            eventually { runBlocking { app.settings.forwardLogs.first() } }
            app.logForwarder.send("probe", "while on")
            eventually { relay.fleet.logs.any { b -> "while on" in b.lines } }
            assertTrue(relay.fleet.logs.none { b -> "while off" in b.lines })

            compose.onNodeWithText("Allow screenshots").performClick()
            eventually { app.allowScreenshots }
            // The activity goes down to STARTED and back to RESUMED before FLAG_SECURE is read
            // again, so the check follows a fresh resume after the setting changed.
            it.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            assertEquals(false, secure(it))
        }
    }
}
