/*
 * Tests the Devices screen's list: searching, removing a device owned by the user, opening a
 * device, and keeping the cached list when the relay refuses. The screen fills its list from the
 * relay and writes it to settings.devicesCacheJson, which the second test fills ahead of time with
 * a device the relay does not have. Opening a device navigates to the dashboard and stores it as
 * settings' defaultDeviceId.
 */
package net.obralio.commander.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.obralio.commander.CommanderApp
import net.obralio.commander.net.envelopes
import net.obralio.commander.net.toDevice
import net.obralio.commander.pairWith
import net.obralio.commander.showScreen
import net.obralio.commander.ui.Routes
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.relay.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class DevicesScreenTest {
    /** Effects resume on the main thread, as on a phone (the default test dispatcher resumes them where a settings write ended). */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createComposeRule(StandardTestDispatcher())
    /**
     * A getter, so each use reads the app instance's current settings.
     */
    private val settings get() = CommanderApp.instance.settings

    /**
     * Matches substrings, so a device name can be found inside a longer row label.
     */
    private fun waitFor(text: String) = compose.waitUntil(8_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun listsFiltersRemovesAMineDeviceAndOpensOne() {
        val relay = RelayStandIn.start { computer("pc-1", "alpha", mine = true); computer("pc-2", "beta", online = false) }
        pairWith(relay)
        val route = compose.showScreen(Routes.DASHBOARD) { nav -> DevicesScreen(nav) }
        waitFor("beta")
        // An offline device is labelled with its id and "offline".
        compose.onNodeWithText("pc-2 · offline").assertExists()
        // The list shows before its cache write ends.
        compose.waitUntil(8_000) { runBlocking { settings.devicesCacheJson.first() }?.contains("beta") == true }

        // Typing "ALP" keeps "alpha" and hides "beta", so the search matches regardless of case.
        compose.onNodeWithText("Search devices").performTextInput("ALP")
        compose.onNodeWithText("beta").assertDoesNotExist()
        compose.onNodeWithText("alpha").assertExists()
        // The field now shows the typed text, which is how it is found for clearing so the whole
        // list comes back.
        compose.onNodeWithText("ALP").performTextClearance()

        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Remove from my account").performClick()
        compose.waitUntil(8_000) { compose.onAllNodes(hasText("alpha")).fetchSemanticsNodes().isEmpty() }
        // Removing the device owned by the user deletes it from the fleet as well as from the
        // list.
        assertFalse("pc-1" in relay.fleet.computers)

        compose.onNodeWithText("beta").performClick()
        compose.waitUntil(8_000) { route() == Routes.DASHBOARD }
        // Opening beta stores its id "pc-2" as the default device.
        compose.waitUntil(8_000) { runBlocking { settings.snapshot().defaultDeviceId } == "pc-2" }
    }

    @Test fun theCachedListStaysWhenTheRelayRefuses() {
        // The relay is started but the phone is never paired, so the relay request fails with "not
        // signed in".
        RelayStandIn.start { computer("pc-1", "alpha") }
        val cached = buildJsonObject { put("device_id", "pc-9"); put("hostname", "gamma") }.toDevice()
        // The cache holds only gamma (pc-9), a device the relay does not know, and it is written
        // before the screen opens.
        runBlocking { settings.setDevicesCacheJson(envelopes.encodeToString(listOf(cached))) }
        compose.showScreen { nav -> DevicesScreen(nav) }
        waitFor("not signed in")
        compose.onNodeWithText("gamma").assertExists()
        // Only the cached device shows, and nothing from the refusing relay replaces it.
        compose.onNodeWithText("alpha").assertDoesNotExist()
    }
}
