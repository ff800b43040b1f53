/*
 * Tests the terminal screen, whose input, buttons and output are Android views that views finds by
 * walking the activity's view tree. type sets a line and presses Send, and shown polls until an
 * output TextView contains the text. The test runs a shell command, checks the bytes sent by the
 * arrow key through cat -v, then removes the screen from the composition. It then expects the
 * session to be closed and the shell process to be gone.
 */
package net.obralio.commander.ui.screens

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import net.obralio.commander.eventually
import net.obralio.commander.pairWith
import net.obralio.commander.showScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.relay.RelayStandIn
import stubs.relay.shells

@RunWith(RobolectricTestRunner::class)
class TermScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private inline fun <reified T : View> views(): List<T> = compose.activity.allViews().filterIsInstance<T>()

    private fun type(line: String) {
        views<EditText>().single().setText(line)
        views<Button>().first { it.text == "Send" }.performClick()
    }

    /**
     * EditText is excluded because it is a TextView subclass and would otherwise match the typed
     * command itself.
     */
    private fun shown(text: String) = eventually(15_000) { views<TextView>().any { it !is EditText && it.text.contains(text) } }

    @Test fun typedCommandsAndKeysReachTheShellAndLeavingClosesTheSession() {
        val relay = RelayStandIn.start { computer("pc-1", "alpha", mine = true) }
        pairWith(relay)
        val pc = relay.fleet.computers.getValue("pc-1")
        // Setting this to false removes TermScreen from the composition, which is how the test
        // leaves the screen.
        val open = mutableStateOf(true)
        compose.showScreen { nav -> if (open.value) TermScreen(nav, "pc-1") }
        eventually { pc.shells.running.isNotEmpty() }
        val sid = relay.fleet.sessions.keys.single()

        // $((6*7)) is shell arithmetic, so answer-42 shows up only if a shell ran the line; the
        // typed text never contains 42.
        type("echo answer-$((6*7)) > out.txt; cat out.txt")
        shown("answer-42")
        // cat -v shows the bytes an arrow key sends: ESC as ^[.
        type("echo ready; cat -v")
        shown("ready")
        // After ↑ the empty line is sent, and cat -v must print ^[[A, showing the key reached the
        // shell as ESC [ A.
        views<Button>().first { it.text == "↑" }.performClick()
        type("")
        shown("^[[A")

        // The Process is kept before closing so that its liveness can still be checked after it
        // leaves running.
        val shell = pc.shells.running.getValue(sid)
        compose.runOnIdle { open.value = false }
        compose.waitForIdle()
        eventually { sid in relay.fleet.closedSessions }
        // Closing the session removes the shell from running.
        assertEquals(emptyMap<String, Process>(), pc.shells.running)
        eventually { !shell.isAlive }
    }
}
