/*
 * Drives the AI screen for computer "pc-1" against a RelayStandIn whose computer carries an
 * iceCode model that records enrollments, conversations and the last signed call. Each test calls
 * start first, which builds the relay, seeds iceCode and pairs the phone, and then open, which
 * shows the screen and keeps its NavHostController in nav. Assertions read the iceCode state
 * directly (enrollments, convs, mode, lastCall) and the relay's open and closed session lists. The
 * tests cover enrollment, the home list, answering a request, mode changes, session cleanup on
 * leaving, and a forged call being refused.
 */
package net.obralio.commander.ui.screens

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.obralio.commander.CommanderApp
import net.obralio.commander.auth.KeystoreAuth
import net.obralio.commander.net.Envelope
import net.obralio.commander.net.IceCodeClient
import net.obralio.commander.pairWith
import net.obralio.commander.showScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.relay.Computer
import stubs.relay.IceCode
import stubs.relay.RelayStandIn
import stubs.relay.iceCode

@RunWith(RobolectricTestRunner::class)
class AiScreenTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var relay: RelayStandIn
    private lateinit var pc: Computer
    private lateinit var nav: NavHostController

    /**
     * The allowed flag and the seed block both act on the same pc before or right after pairing,
     * so the screen's first load already sees the seeded projects and, when allowed, the phone's
     * approved key.
     */
    private fun start(allowed: Boolean = false, seed: IceCode.() -> Unit = {}) {
        relay = RelayStandIn.start { computer("pc-1", "alpha", mine = true) }
        pc = relay.fleet.computers.getValue("pc-1")
        pc.iceCode.seed()
        pairWith(relay)
        // Allowing the phone's identity key up front lets these tests reach the home list ("This
        // computer") without deciding an enrollment first.
        if (allowed) pc.iceCode.allow(KeystoreAuth.ensureIdentityKey())
    }

    /**
     * The extra "away" route gives the tests a destination to navigate to when checking that
     * leaving the screen closes its sessions.
     */
    private fun open(flaggedOnly: Boolean) = compose.showScreen("away") { n -> nav = n; AiScreen(n, "pc-1", flaggedOnly) }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Both waits poll the semantics tree for up to 10 seconds, and shows counts nodes at any
     * depth.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shows(text) }

    /** The enrollment the screen asked for, once its code shows. */
    private fun enrollment(): IceCode.Enrollment {
        // single() fails if the screen asked for more than one enrollment, so this also checks
        // that exactly one request was made.
        compose.waitUntil(10_000) { pc.iceCode.enrollments.isNotEmpty() }
        return pc.iceCode.enrollments.values.single().also { waitFor(it.code) }
    }

    @Test fun enrollThenOpenThisComputersConversationAndLeavingClosesTheSessions() {
        start()
        open(flaggedOnly = true)
        val e = enrollment()
        // The enrollment must carry the fingerprint of this phone's own identity key.
        assertEquals(KeystoreAuth.identityFingerprint(), e.fingerprint)
        pc.iceCode.decide(e.code, "allowed")
        waitFor("This computer")
        compose.waitUntil(10_000) { relay.fleet.sessions.size == 2 } // the conversation is watched on a second session
        // The opened conversation is keyed "computer" in convs.
        assertTrue("computer" in pc.iceCode.convs)

        compose.runOnUiThread { nav.navigate("away") }
        // Both sessions must close after leaving: the list of open sessions empties and exactly
        // two show up as closed.
        compose.waitUntil(10_000) { relay.fleet.sessions.isEmpty() && relay.fleet.closedSessions.size == 2 }
    }

    @Test fun deniedEnrollmentShowsItsMessage() {
        start()
        open(flaggedOnly = false)
        pc.iceCode.decide(enrollment().code, "denied")
        waitFor("The computer said no.")
    }

    @Test fun homeListsSessionsAndProjectsAndAWatchedRequestTakesAFreeAnswer() {
        start(allowed = true) {
            project("garden")
            say(conv("fix login", "/home/me/projects/garden"), "fix the login form")
        }
        open(flaggedOnly = false)
        waitFor("This computer")
        // The seeded conversation's path ends in the garden project, and it holds an unanswered
        // request, so the project shows as waiting.
        assertTrue(shows("PROJECTS") && shows("New conversation") && shows("garden · waiting for you"))

        compose.onNodeWithText("fix login").performClick()
        waitFor("Edit files for: fix the login form")
        compose.onNodeWithText("Your answer").performTextInput("only the form")
        compose.onNodeWithContentDescription("Answer").performClick()
        waitFor("Noted: only the form")
        // items[1] is the conversation's second item, the request raised by the seeded say, and
        // its "answered" field must hold the free text typed into the answer box.
        assertEquals("only the form", pc.iceCode.convs.values.first().items[1]["answered"]?.let { (it as JsonPrimitive).content })
    }

    @Test fun newProjectThenConverseInAskModeAndAlwaysAllow() {
        start(allowed = true)
        open(flaggedOnly = false)
        waitFor("New project")
        compose.onNodeWithText("New project").performClick()
        compose.onNodeWithText("Name").performTextInput("kiln")
        compose.onNodeWithText("What should it build?").performTextInput("a kiln timer")
        compose.onNodeWithText("Create").performClick()
        waitFor("Plan: a kiln timer")
        val c = pc.iceCode.convs.values.single()
        // The project path is the fixed projects folder plus the typed name ("kiln" gives
        // "/home/me/projects/kiln"), and a new conversation starts in "plan" mode.
        assertEquals("/home/me/projects/kiln" to "plan", c.project to c.mode)

        compose.onNodeWithText("Ask first").performClick()
        // Tapping the chip has to reach the relay, so the test waits for the conversation's mode
        // there rather than checking the UI.
        compose.waitUntil(10_000) { c.mode == "ask" }
        compose.onNode(hasSetTextAction()).performTextInput("add a README")
        compose.onNodeWithContentDescription("Send").performClick()
        waitFor("Edit files for: add a README")
        compose.onNodeWithText("Always").performClick()
        waitFor("→ always")
        // Answering "Always" switches the conversation to "auto-edit" on the relay side.
        assertEquals("auto-edit", c.mode)
        // runCatching turns the failing assertion into a false result, so waitUntil keeps retrying
        // until the Auto-edit chip shows as selected.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("Auto-edit").assertIsSelected() }.isSuccess }
    }

    @Test fun aCallWhosePayloadWasNotSignedIsRefused() {
        start(allowed = true)
        val app = CommanderApp.instance
        runBlocking { IceCodeClient(app.relay, "pc-1").call("home") }
        // lastCall holds the JSON object exactly as the client sent it, signature fields included.
        val signed = pc.iceCode.lastCall!!
        // Only the payload string is changed ("home" becomes "open"), while every other field is
        // copied unchanged, so the old signature no longer matches the content.
        val forged = JsonObject(signed + ("payload" to JsonPrimitive((signed["payload"] as JsonPrimitive).content.replace("\"home\"", "\"open\""))))
        val (reply, _) = runBlocking { app.relay.call(app.relay.openSession("pc-1"), Envelope("ai.call", forged), 0) }
        // The call is sent on a fresh session, outside IceCodeClient, and must come back with
        // status 401 and error "bad signature".
        assertEquals(401 to "bad signature", reply.status to reply.error)
    }
}
