/*
 * Covers the PIN setup screen and the lock screen, checking both the UI and what
 * CommanderApp.instance.settings holds afterwards. done counts calls to the screens' completion
 * callbacks, so the tests wait for it to reach an exact value instead of asserting straight away.
 * The setup test goes through skip, mismatch and match in one composition. The lock tests store a
 * PIN and lock before composing, enter PINs with unlockWith, and check the failure counter. After
 * the tenth failure they expect the default device, the PIN and the relay sign-in to be cleared.
 */
package net.obralio.commander.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.obralio.commander.CommanderApp
import net.obralio.commander.pairWith
import net.obralio.commander.ui.theme.CommanderTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.relay.RelayStandIn
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AnyThreadToast::class])
class LockScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Because it is a getter, each use reads the settings of the current app instance instead of a
     * value captured when the test object was built.
     */
    private val settings get() = CommanderApp.instance.settings
    /**
     * JUnit 4 builds a new test object for each test, so each test starts with 0 calls.
     */
    private var done = 0

    /**
     * Types each PIN into the field found by its label text, in the order given.
     */
    private fun typePins(vararg pins: Pair<String, String>) = pins.forEach { (label, pin) ->
        compose.onNodeWithText(label).performTextInput(pin)
    }

    @Test fun setupSkipsRefusesAMismatchAndStoresAMatch() {
        compose.setContent { CommanderTheme { PinSetupScreen(onDone = { done++ }, allowSkip = true) } }
        // Skip is offered because allowSkip = true, and it must finish without storing a PIN.
        compose.onNodeWithText("Skip for now").performClick()
        compose.waitUntil { done == 1 }
        assertFalse(runBlocking { settings.snapshot().hasPin })

        // 1234 and 4321 differ, so Save PIN must show the mismatch message and still store
        // nothing.
        typePins("PIN" to "1234", "Confirm PIN" to "4321")
        compose.onNodeWithText("Save PIN").performClick()
        compose.onNodeWithText("Type the same PIN in both fields.").assertExists()
        assertFalse(runBlocking { settings.snapshot().hasPin })

        // Only the confirmation is cleared. The PIN field keeps 1234 from before, so typing 1234
        // again makes the two match.
        compose.onNodeWithText("Confirm PIN").performTextClearance()
        typePins("Confirm PIN" to "1234")
        compose.onNodeWithText("Save PIN").performClick()
        // done reaching 2 means onDone fired a second time, this time after the PIN was saved.
        compose.waitUntil(8_000) { done == 2 }
        assertTrue(runBlocking { settings.verifyPin("1234") })
    }

    private fun locked(pin: String) {
        // The PIN is set and the app locked before LockScreen is composed, so the screen opens
        // locked.
        runBlocking { settings.setAppPin(pin); settings.lockNow() }
        compose.setContent { CommanderTheme { LockScreen(onUnlocked = { done++ }) } }
    }

    private fun unlockWith(pin: String) {
        compose.onNodeWithText("PIN").performTextInput(pin)
        compose.onNodeWithText("Unlock").performClick()
    }

    @Test fun wrongPinCountsAndRightPinUnlocks() {
        locked("1357")
        unlockWith("0000")
        // One wrong PIN leaves 9 tries, so the limit is ten. The substring match allows other text
        // around the count.
        compose.waitUntil(8_000) { compose.onAllNodes(hasText("9 tries left", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, runBlocking { settings.pinFailures.first() })
        assertEquals(0, done)

        unlockWith("1357")
        compose.waitUntil(8_000) { done == 1 }
        val s = runBlocking { settings.snapshot() }
        assertTrue(s.hasPin && s.isUnlocked)
        // A correct PIN resets the failure counter to 0.
        assertEquals(0, runBlocking { settings.pinFailures.first() })
    }

    @Test fun theTenthFailureWipesTheCredentials() {
        // The relay and a default device are set up so the wipe has credentials to clear.
        val relay = RelayStandIn.start { computer("pc-1", "alpha") }
        pairWith(relay)
        locked("1357")
        runBlocking {
            // This devices() call succeeds before the wipe, which sets up the contrast with the
            // refused call at the end.
            CommanderApp.instance.relay.devices()
            settings.setDefaultDeviceId("pc-1")
            // Nine recorded failures plus the wrong PIN below make ten.
            repeat(9) { settings.recordPinFailure() }
        }
        unlockWith("9999")
        // onUnlocked still fires after the wipe, which shows up as done == 1.
        compose.waitUntil(8_000) { done == 1 }
        val s = runBlocking { settings.snapshot() }
        assertNull(s.defaultDeviceId)
        assertFalse(s.hasPin)
        assertEquals(0, runBlocking { settings.pinFailures.first() })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Too many incorrect PINs"))
        // After the wipe, relay calls fail with an IOException whose message says the app is not
        // signed in.
        val refused = runCatching { runBlocking { CommanderApp.instance.relay.devices() } }.exceptionOrNull()
        assertTrue(refused is IOException && refused.message!!.contains("not signed in"))
    }
}
