/*
 * Robolectric Compose tests drive ToolsScreen against a RelayStandIn relay that holds one
 * computer, "pc-1", and check both the text on screen and that computer's state. Every test calls
 * open first, which applies the test's seed, pairs the app with the relay, shows the screen and
 * returns the computer for the assertions. The helpers find nodes by text. click scrolls a node of
 * the screen's column into view and fires its click action, while tap clicks the node directly.
 * shows and waitUntil poll for up to 20 seconds, because results appear only after the relay
 * answers.
 */
package net.obralio.commander.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import net.obralio.commander.pairWith
import net.obralio.commander.showScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.relay.Computer
import stubs.relay.Entry
import stubs.relay.Proc
import stubs.relay.RelayStandIn
import stubs.relay.imageSource
import stubs.relay.tools

@RunWith(RobolectricTestRunner::class)
class ToolsScreenTest {
    @get:Rule val compose = createComposeRule()

    /**
     * seed runs on the new computer before the screen is shown, so processes or journal entries a
     * test adds are there on the first load.
     */
    private fun open(seed: Computer.() -> Unit = {}): Computer {
        val relay = RelayStandIn.start { computer("pc-1", "alpha").seed() }
        pairWith(relay)
        compose.showScreen { nav -> ToolsScreen(nav, "pc-1") }
        return relay.fleet.computers.getValue("pc-1")
    }

    /**
     * Each matching node's Text list is joined into one string. With substring matching, "%" picks
     * every process row and "×" picks every log group.
     */
    private fun texts(part: String) = compose.onAllNodesWithText(part, substring = true).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString() }

    private fun shows(text: String) = compose.waitUntil(20_000) { texts(text).isNotEmpty() }

    /** Clicks the [i]th node showing [text] in the screen's scrolling column (through its action: a snackbar may cover it). */
    private fun click(text: String, i: Int = 0) =
        compose.onAllNodesWithText(text)[i].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Used for confirmation dialogs, which sit outside the scrolling column, so there is no scroll
     * step.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    private fun type(placeholder: String, value: String, i: Int = 0) =
        compose.onAllNodesWithText(placeholder)[i].performScrollTo().performTextInput(value)

    @Test fun processesSortAndKillAndPower() {
        val pc = open { tools().procs += Proc(2000, "java", 5.0, 8_000_000_000) }
        click("Load")
        shows("ollama")
        // Splitting a row on two spaces leaves the process name in field 1. The seeded java comes
        // third in the first listing.
        assertEquals(listOf("ollama", "firefox", "java", "systemd"), texts("%").map { it.split("  ")[1] })
        click("rss")
        // Sorting by rss puts java first, since its 8_000_000_000 is the largest resident size of
        // the four.
        compose.waitUntil(20_000) { texts("%").firstOrNull()?.contains("java") == true }
        assertEquals(listOf("java", "ollama", "firefox", "systemd"), texts("%").map { it.split("  ")[1] })

        // Index 2 is the third row, firefox (pid 977). Once firefox is gone the rows are java,
        // ollama and systemd, so the second kill at index 2 hits systemd, and that kill is
        // refused.
        click("kill", 2)
        shows("Sent TERM to 977")
        compose.waitUntil(20_000) { texts("firefox").isEmpty() }
        assertTrue(pc.tools().procs.none { it.pid == 977 })
        click("kill", 2)
        shows("kill failed: operation not permitted")

        click("Shutdown")
        tap("Yes, shutdown")
        shows("shutdown scheduled +30s")
        // Confirming records the pending power action as ("shutdown", 30) on the computer, and
        // Cancel pending sets it back to null.
        assertEquals("shutdown" to 30, pc.pendingPower)
        click("Cancel pending")
        shows("Cancelled pending")
        assertNull(pc.pendingPower)
        click("Lock")
        shows("Locked")
        assertTrue(pc.locked)
    }

    @Test fun serviceActionAndSourceImage() {
        val pc = open { imageSource().countdownSecs = 0 }
        type("unit (empty = all)", "nginx")
        click("Filter")
        shows("nginx.service  active/running")
        assertEquals(1, texts(".service").size)
        click("stop")
        shows("nginx.service  inactive/dead")
        assertEquals("inactive", pc.tools().units.getValue("nginx.service").active)

        click("Switch to source image")
        tap("Yes, switch")
        shows("Revert to standard image")
        assertTrue(pc.imageSource().source)
        click("Revert to standard image")
        shows("Return to FreezeOS Legacy (Debian)?")
        tap("Yes, revert")
        shows("Switch to source image")
        assertFalse(pc.imageSource().source)
    }

    @Test fun searchInstallUpgradeAndProfile() {
        val pc = open()
        type("apt-cache search", "top")
        click("Search")
        shows("btop 1.3.2 — resource monitor")
        shows("htop 3.3.0 — interactive process viewer")
        click("install")
        shows("install btop")
        // This is an exact match, so "install btop" doesn't count. One node left means btop's
        // button is gone and htop's remains.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("install").fetchSemanticsNodes().size == 1 }
        assertEquals("1.3.2", pc.tools().installed["btop"])

        click("apt update")
        shows("curl  7.88.1 → 8.5.0")
        click("upgrade")
        compose.waitUntil(20_000) { texts("curl  7.88.1").isEmpty() }
        assertEquals("8.5.0", pc.tools().installed["curl"])

        click("Advanced")
        shows("Profile set to advanced")
        assertEquals("advanced", pc.tools().profile)
    }

    @Test fun wakeAndLogsGroupedByUnitAndMessage() {
        val pc = open {
            tools().journal += listOf(
                Entry("10:00", "journal", "nginx.service", 4, "upstream slow"),
                Entry("10:01", "journal", "nginx.service", 4, "upstream slow"),
                Entry("10:02", "journal", "nginx.service", 3, "bind failed"),
                Entry("10:03", "kernel", "kernel", 2, "usb 1-1: reset"),
                Entry("10:04", "journal", "nginx.service", 4, "upstream slow"),
            )
        }
        // A lowercase MAC with hyphens is accepted and shown in colon form. The 102 bytes are the
        // Wake-on-LAN magic packet: 6 bytes of 0xFF followed by the MAC 16 times.
        type("AA:BB:CC:DD:EE:FF", "aa-bb-cc-dd-ee-01")
        click("Wake")
        shows("Wake sent to AA:BB:CC:DD:EE:01 (102 bytes)")
        assertEquals(listOf("AA:BB:CC:DD:EE:01"), pc.tools().woken)

        type("provider (empty = all)", "journal")
        // Index 1 is the log filter; index 0 is the unit filter used in
        // serviceActionAndSourceImage.
        click("Filter", 1)
        // The provider filter drops the kernel entry. Priority 4 counts as a warning and 3 as an
        // error, which gives 3 and 1. Adjacent entries with the same message merge into one group
        // with their first and last times, so the last "upstream slow" stays separate after "bind
        // failed".
        shows("nginx.service: 3 warning, 1 error, worst err")
        assertEquals(
            listOf("upstream slow ×2 (10:00 – 10:01)", "bind failed ×1 (10:02 – 10:02)", "upstream slow ×1 (10:04 – 10:04)"),
            texts("×").map { it.removePrefix("nginx.service: ") },
        )
    }
}
