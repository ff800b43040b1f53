/*
 * Tests the SSH keys screen for pc-1. The computer's key list starts with one key, build-box,
 * generated with escrow. show returns the computer, so the tests compare the screen with
 * pc.sshKeys.keys. Generating adds a second key with a SHA256 fingerprint, and deleting the first
 * key removes build-box. A generate request the computer refuses shows its error and leaves the
 * list unchanged.
 */
package net.obralio.commander.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import net.obralio.commander.pairWith
import net.obralio.commander.showScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.relay.Computer
import stubs.relay.RelayStandIn
import stubs.relay.sshKeys

@RunWith(RobolectricTestRunner::class)
class SshKeysScreenTest {
    @get:Rule val compose = createComposeRule()

    private fun show(): Computer {
        val relay = RelayStandIn.start { computer("pc-1", "alpha", mine = true).sshKeys.generate("build-box", escrow = true) }
        pairWith(relay)
        compose.showScreen { nav -> SshKeysScreen(nav, "pc-1") }
        return relay.fleet.computers.getValue("pc-1")
    }

    /**
     * The substring match lets a fingerprint or label be found inside longer row text.
     */
    private fun shows(text: String, yes: Boolean = true) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == yes }

    @Test fun listsGeneratesAndRemovesKeys() {
        val pc = show()
        shows("${pc.sshKeys.keys[0].fingerprint} · escrowed in the HSM")
        compose.onNodeWithText("Label").performTextInput("laptop")
        compose.onNodeWithText("Generate key").performClick()
        compose.waitUntil(10_000) { pc.sshKeys.keys.size == 2 }
        val made = pc.sshKeys.keys[1]
        assertEquals("laptop", made.label)
        assertTrue(made.fingerprint.startsWith("SHA256:"))
        shows(made.fingerprint)

        // The first Delete button belongs to build-box, the first key in the list.
        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        shows("build-box", yes = false)
        assertEquals(listOf("laptop"), pc.sshKeys.keys.map { it.label })
    }

    @Test fun aRefusedOpShowsTheComputersError() {
        val pc = show()
        // Turning off the HSM after the screen is composed makes only the escrowed generate
        // request fail.
        pc.sshKeys.hsm = false
        shows("build-box")
        compose.onNodeWithText("Label").performTextInput("laptop")
        // Clicking Escrow in the HSM makes the request need the HSM, which the computer now lacks.
        compose.onNodeWithText("Escrow in the HSM").performClick()
        compose.onNodeWithText("Generate key").performClick()
        shows("alpha has no HSM to escrow the key in")
        // The refusal must leave only the original key.
        assertEquals(1, pc.sshKeys.keys.size)
    }
}
