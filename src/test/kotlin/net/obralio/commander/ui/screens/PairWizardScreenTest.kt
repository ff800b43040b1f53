/*
 * Checks the pairing wizard against a relay from RelayStandIn that issues a pair code when it
 * starts. It covers a wrong typed code, the issued code and a scanned QR link.
 * createAndroidComposeRule provides a real ComponentActivity, so the scan test can read the
 * started scanner intent through the activity's Robolectric shadow and feed a result back.
 * assertPaired compares the stored settings with the relay's fleet: the token must be one the
 * fleet issued, a rotation time must be set, and the relay URL must be the fleet's.
 */
package net.obralio.commander.ui.screens

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.zxing.client.android.Intents
import com.journeyapps.barcodescanner.CaptureActivity
import kotlinx.coroutines.runBlocking
import net.obralio.commander.CommanderApp
import net.obralio.commander.eventually
import net.obralio.commander.showScreen
import net.obralio.commander.ui.Routes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.relay.RelayStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the wizard's buttons sit below its text
class PairWizardScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var code: String
    /**
     * Built when the test object is constructed, so code is set before any test reads it.
     */
    private val relay = RelayStandIn.start { computer("pc-1"); code = issuePairCode() }

    private fun waitFor(text: String) = compose.waitUntil(8_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** Paired as the stand-in has it: its bearer token and its fleet URL (not the default relay URL). */
    private fun assertPaired() {
        val s = runBlocking { CommanderApp.instance.settings.snapshot() }
        assertTrue(s.bearerToken in relay.fleet.tokens)
        assertTrue(s.bearerRotatedAt != null)
        assertEquals(relay.fleet.fleetUrl, s.relayBaseUrl)
    }

    @Test fun aWrongCodeShowsTheRelaysErrorAndAnIssuedOnePairs() {
        // Log forwarding is turned on so the failed pairing reaches the relay's logs, which are
        // checked below.
        runBlocking { CommanderApp.instance.settings.setForwardLogs(true) }
        val route = compose.showScreen(Routes.DEVICES) { nav -> PairWizardScreen(nav) }
        compose.onNodeWithText("Enter code instead").performClick()
        compose.onNodeWithText("Pair code").performTextInput("ZZZZ9999")
        compose.onNodeWithText("Pair").performClick()
        waitFor("Unknown or expired pairing code")
        // Looks for a forwarded batch whose first line contains ERROR PAIR and whose lines include
        // the relay's message.
        eventually { relay.fleet.logs.any { b -> b.lines[0].contains("ERROR PAIR") && b.lines.any { "Unknown or expired pairing code" in it } } }
        compose.onNodeWithText("Pair code").performTextClearance()
        compose.onNodeWithText("Pair code").performTextInput(code)
        // The optional label is stored on the relay against the new token, as the check below
        // shows.
        compose.onNodeWithText("Phone label (optional)").performTextInput("Test phone")
        compose.onNodeWithText("Pair").performClick()
        waitFor("Paired as \"Test phone\"")
        assertPaired()
        assertEquals("Test phone", relay.fleet.tokens.getValue(runBlocking { CommanderApp.instance.settings.snapshot() }.bearerToken!!))
        compose.onNodeWithText("Done").performClick()
        // Done returns to Routes.DEVICES, the route passed to showScreen.
        compose.waitUntil { route() == Routes.DEVICES }
    }

    @Test fun aScannedPairingLinkRedeems() {
        compose.showScreen { nav -> PairWizardScreen(nav) }
        compose.onNodeWithText("Scan QR code").performClick()
        // The activity's shadow records started activities, so the scanner intent can be read and
        // answered without running the scanner.
        val scanner = shadowOf(compose.activity)
        val scan = scanner.peekNextStartedActivityForResult().intent
        assertEquals(CaptureActivity::class.java.name, scan.component?.className)
        // The code is split after its fourth character with a dash. Pairing still succeeds, so the
        // wizard accepts this dashed form of the link's code parameter.
        val link = "https://portal.example/pair.php?code=${code.take(4)}-${code.drop(4)}"
        scanner.receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, link))
        // With no label typed, the wizard pairs as "phone".
        waitFor("Paired as \"phone\"")
        assertPaired()
    }
}
