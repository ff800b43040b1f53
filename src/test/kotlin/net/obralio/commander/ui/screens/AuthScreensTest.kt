/*
 * Tests the phone sign-in screens: enrolling a sign-in key, approving or denying a relay
 * challenge, and the profile screen's navigation and log out. Each test starts its own
 * RelayStandIn and pairs with it as needed, and raiseChallenge creates the challenge whose
 * decision field the tests read. Approval goes through a biometric prompt, which the tests either
 * pass through AndroidKeyStoreStandIn.passUnlockPrompt or fail with ShadowBiometricPrompt errors.
 * showScreen returns a function reporting the current route, which the tests poll with eventually.
 */
package net.obralio.commander.ui.screens

import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.fragment.app.FragmentActivity
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.obralio.commander.CommanderApp
import net.obralio.commander.auth.KeystoreAuth
import net.obralio.commander.eventually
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
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.relay.Challenge
import stubs.relay.RelayStandIn
import stubs.relay.raiseChallenge

@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {
    @get:Rule val compose = createAndroidComposeRule<FragmentActivity>()
    /**
     * A getter, so each use reads CommanderApp.instance again rather than keeping one captured
     * value.
     */
    private val app get() = CommanderApp.instance

    private fun shows(text: String) = compose.waitUntil(8_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Enrolls a sign-in key as the enroll screen does. */
    private fun enrollKey() = runBlocking {
        val em = KeystoreAuth.generate(app.relay.authEnrollChallenge())
        app.relay.authEnrollUpgrade(em.publicKeyPem, em.attestationChainPem, "Phone")
    }

    @Test fun enrollMakesAnAttestedKeyTheRelayAccepts() {
        val relay = RelayStandIn.start { }
        val route = compose.showScreen { EnrollAuthScreen(it) }
        compose.onNodeWithText("Device label").performTextInput("Test phone")
        compose.onNodeWithText("Set up phone sign-in").performClick()
        // Before pairing, the relay client has no token, so setup reports "not signed in" and
        // leaves no key enrolled.
        shows("not signed in")
        assertFalse(KeystoreAuth.isEnrolled)

        pairWith(relay)
        compose.onNodeWithText("Set up phone sign-in").performClick()
        shows("Sign-in key ready")
        val key = relay.fleet.signInKeys.single()
        assertEquals("Test phone", key.label)
        // The key stored under "freezeos.authenticator" must require user authentication, so every
        // signature needs an unlock.
        assertTrue(AndroidKeyStoreStandIn.entries.getValue("freezeos.authenticator").spec.isUserAuthenticationRequired)
        compose.onNodeWithText("Done").performClick()
        // After Done the screen is gone, and the route reads null.
        eventually { route() == null }
    }

    /** A paired phone with a sign-in key, on the approval of a challenge showing [numberCode]. */
    private fun approvalOf(numberCode: String, description: String = "Sign-in to the fleet portal"): Challenge {
        val relay = RelayStandIn.start { }
        pairWith(relay)
        enrollKey()
        val ch = relay.fleet.raiseChallenge(description, numberCode)
        // The challenge id is passed to the screen as a string route argument.
        compose.showScreen { ApproveScreen(it, ch.id.toString()) }
        // Waiting for the number code makes sure the challenge has loaded before any button is
        // tapped.
        shows(numberCode)
        return ch
    }

    @Test fun approveSignsBehindTheUnlockPrompt() {
        val ch = approvalOf("42", "Sign-in to the fleet portal from Firefox")
        compose.onNodeWithText("Approve").performClick()
        eventually { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // Nothing is sent while the prompt is open, so the decision stays null until the unlock
        // passes.
        assertNull(ch.decision)
        AndroidKeyStoreStandIn.passUnlockPrompt()
        shows("Approved")
        assertEquals("approved", ch.decision)
    }

    /** Before API 30 the prompt bound to the signature takes biometrics alone. */
    @Test fun anApprovalIsSignedBeforeApi30Too() {
        val ch = approvalOf("29")
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to Q (API 29) only while the tap builds the prompt, and the finally
        // block restores the real value so later code and tests see it unchanged.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            compose.onNodeWithText("Approve").performClick()
            eventually { ShadowBiometricPrompt.getCurrentPrompt() != null }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        AndroidKeyStoreStandIn.passUnlockPrompt()
        shows("Approved")
        assertEquals("approved", ch.decision)
    }

    @Test fun aCancelledOrFailedPromptShowsWhyAndSendsNothing() {
        val ch = approvalOf("07")
        compose.onNodeWithText("Approve").performClick()
        eventually { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // A user cancel and a lockout error each produce their own message, and the Approve button
        // still works after the first failure.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        shows("Cancelled: the sign-in was not approved.")
        compose.onNodeWithText("Approve").performClick()
        eventually { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        shows("Unlock failed: Too many attempts")
        // Neither failed prompt sends a decision.
        assertNull(ch.decision)
    }

    @Test fun denyIsRecordedAndLeaves() {
        val relay = RelayStandIn.start { }
        pairWith(relay)
        // No sign-in key is enrolled here, so denying does not depend on having one.
        val ch = relay.fleet.raiseChallenge(numberCode = "13")
        val route = compose.showScreen { ApproveScreen(it, ch.id.toString()) }
        shows("13")
        compose.onNodeWithText("Deny").performClick()
        // Deny records "denied" on the challenge and then leaves the screen.
        eventually { ch.decision == "denied" }
        eventually { route() == null }
    }

    @Test fun withoutAKeyTheScreenOffersSetUp() {
        val relay = RelayStandIn.start { }
        val ch = relay.fleet.raiseChallenge(numberCode = "55")
        // "auth/enroll" is registered so the set-up link has a route to land on.
        val route = compose.showScreen("auth/enroll") { ApproveScreen(it, ch.id.toString()) }
        shows("not signed in")
        pairWith(relay)
        compose.onNodeWithText("Try again").performClick()
        // Once paired, "Try again" loads the challenge and its number code shows.
        shows("55")
        // Without an enrolled key the screen shows the challenge but offers no Approve button.
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("Approve")).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Set up sign-in on this phone").performClick()
        eventually { route() == "auth/enroll" }
    }

    @Test fun profileLeadsOnAndLogOutUnpairs() {
        val relay = RelayStandIn.start { }
        pairWith(relay)
        enrollKey()
        KeystoreAuth.ensureIdentityKey()
        // Each profile link's target route is registered, plus "devices" for where log out lands.
        val route = compose.showScreen("pair", "auth/enroll", "admin", "devices") { EnrollScreen(it) }
        val nav = mapOf("Pair phone" to "pair", "Phone sign-in approvals (2FA)" to "auth/enroll", "Fleet admin" to "admin")
        for ((label, target) in nav) {
            compose.onNodeWithText(label).performClick()
            eventually { route() == target }
            compose.waitForIdle()
            // The back press must run on the UI thread, and afterwards the route returns to
            // "screen", the screen under test.
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            eventually { route() == "screen" }
        }
        compose.onNodeWithText("Log out").performClick()
        // Cancelling the first confirmation keeps the phone paired, so log out only happens on the
        // second, confirmed attempt.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Log out").performClick()
        compose.onNodeWithText("Log out (unpair this phone)").performClick()
        eventually { route() == "devices" }
        // Logging out clears the bearer token, the sign-in key and the identity key.
        assertNull(runBlocking { app.settings.bearerToken.first() })
        assertFalse(KeystoreAuth.isEnrolled)
        assertFalse(KeystoreAuth.hasIdentityKey())
        // The AssertionError thrown here is not an IOException, so it escapes the catch and fails
        // the test if the call succeeds.
        try {
            runBlocking { app.relay.devices() }
            throw AssertionError("the relay client still holds the old token")
        } catch (e: IOException) {
            assertEquals("not signed in", e.message)
        }
    }
}
