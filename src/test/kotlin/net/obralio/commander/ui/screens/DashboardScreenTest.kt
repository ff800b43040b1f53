/*
 * Exercises the device dashboard for "pc-1": the system card and reboot, the image switch
 * countdown and revert, removing the computer from the account, and navigation to other screens.
 * open seeds the computer before pairing and registers the routes the dashboard can reach, and it
 * returns the relay and a function reporting the current route. Effects are checked on the relay's
 * Computer model (pendingPower, imageSource flags) and on its session lists, which show that
 * leaving the dashboard closes its relay session.
 */
package net.obralio.commander.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import net.obralio.commander.eventually
import net.obralio.commander.pairWith
import net.obralio.commander.showScreen
import net.obralio.commander.ui.Routes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.relay.Computer
import stubs.relay.RelayStandIn
import stubs.relay.imageSource
import stubs.relay.systemFacts

@RunWith(RobolectricTestRunner::class)
class DashboardScreenTest {
    @get:Rule val compose = createComposeRule()

    /**
     * The seed block runs on the relay-side Computer, so tests can set system facts or image state
     * before the screen loads.
     */
    private fun open(mine: Boolean = true, seed: Computer.() -> Unit = {}): Pair<RelayStandIn, () -> String?> {
        val relay = RelayStandIn.start { computer("pc-1", "alpha", mine = mine).seed() }
        pairWith(relay)
        val route = compose.showScreen(Routes.MAIL, Routes.AI, Routes.AI_COMPUTER, Routes.DEVICES, Routes.TOOLS) { nav -> DashboardScreen(nav, "pc-1") }
        return relay to route
    }

    /**
     * Waits up to 20 seconds, and substring allows matching only part of a longer message.
     */
    private fun shows(text: String, substring: Boolean = false) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test fun systemCardRebootAndTheWaysOn() {
        val (relay, route) = open {
            systemFacts().apply { kernel = "6.12.9-test"; arch = "aarch64"; load = listOf(1.5, 0.75, 0.25) }
            // bootedAt lies 93,810 s in the past (86,400 + 7,200 + 180 + 30), which the card shows
            // as "1d 2h 3m", with the leftover 30 s not shown.
            systemFacts().bootedAt = System.currentTimeMillis() / 1000 - (86_400 + 2 * 3600 + 3 * 60 + 30)
        }
        val pc = relay.fleet.computers.getValue("pc-1")
        shows("6.12.9-test")
        // The three load averages are joined by two spaces each.
        shows("aarch64"); shows("1d 2h 3m"); shows("1.5  0.75  0.25")

        click("Reboot server")
        shows("Reboot the AI server?")
        click("Reboot")
        shows("reboot scheduled +30s")
        // The confirmed reboot is recorded on the computer as a power action delayed by 30
        // seconds, matching the "+30s" note.
        assertEquals("reboot" to 30, pc.pendingPower)

        // Leaving the screen closes its relay session.
        click("Ask this computer")
        eventually { route() == Routes.AI_COMPUTER }
        // Opening the computer's AI screen leaves the dashboard, so its one session must show up
        // as closed.
        compose.waitUntil(20_000) { relay.fleet.closedSessions.size == 1 }
        // The rule is cast to reach its activity so that back can be pressed through the
        // dispatcher on the UI thread.
        compose.runOnUiThread { (compose as AndroidComposeTestRule<*, *>).activity.onBackPressedDispatcher.onBackPressed() }
        click("Ice Code")
        eventually { route() == Routes.AI }
        // After the second visit away, both dashboard sessions are closed and none stay open.
        compose.waitUntil(20_000) { relay.fleet.closedSessions.size == 2 && relay.fleet.sessions.isEmpty() }
        compose.runOnUiThread { (compose as AndroidComposeTestRule<*, *>).activity.onBackPressedDispatcher.onBackPressed() }
        // The card above may still grow as the re-opened dashboard loads, moving the button after the scroll.
        compose.onNodeWithText("Tools").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        eventually { route() == Routes.TOOLS }
    }

    @Test fun switchCountsDownCancelsAndRefusalsShowTheirNotes() {
        val (relay, route) = open(mine = false)
        val img = relay.fleet.computers.getValue("pc-1").imageSource()
        // also waits for the label to appear before the click looks for it.
        click("Switch to source image".also { shows(it) })
        shows("Switch to FreezeOS Linux?")
        click("Yes, switch")
        shows("Countdown started on the device (60 s)", substring = true)
        assertTrue(img.counting)
        // The switch starts a countdown on the device without changing the source yet.
        assertFalse(img.source)

        click("Cancel countdown on device")
        compose.waitUntil(20_000) { !img.counting }
        shows("Switch to source image")

        // A countdown started on the device itself: the phone's switch is refused.
        img.start(true)
        click("Switch to source image")
        click("Yes, switch")
        shows("Switch failed to start: a switch is already counting down")

        // On a computer that is not the user's, removal is refused with a note, and the computer
        // stays in the fleet.
        compose.onNodeWithText("Remove from my account…").performScrollTo().performClick()
        shows("alpha is not on your account")
        assertTrue("pc-1" in relay.fleet.computers)
        compose.onNodeWithContentDescription("Mail").performClick()
        eventually { route() == Routes.MAIL }
    }

    @Test fun revertThenRemoveFromMyAccount() {
        // A computer already on the source image with no countdown offers "Return to Debian"
        // instead of a switch.
        val (relay, route) = open { imageSource().apply { source = true; countdownSecs = 0 } }
        val img = relay.fleet.computers.getValue("pc-1").imageSource()
        click("Return to Debian".also { shows(it) })
        shows("Return to Debian?")
        click("Yes, revert")
        shows("return to Debian (keeping its current kernel)", substring = true)
        compose.waitUntil(20_000) { !img.source }

        compose.onNodeWithText("Remove from my account…").performScrollTo().performClick()
        // For the user's own computer, removal succeeds, takes the user back to Devices and drops
        // the computer from the fleet.
        eventually { route() == Routes.DEVICES }
        assertFalse("pc-1" in relay.fleet.computers)
    }
}
