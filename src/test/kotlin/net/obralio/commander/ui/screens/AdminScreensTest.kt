package net.obralio.commander.ui.screens

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.serialization.json.JsonPrimitive
import net.obralio.commander.eventually
import net.obralio.commander.pairWith
import net.obralio.commander.showScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.relay.FeedbackItem
import stubs.relay.LogEntry
import stubs.relay.QueueItem
import stubs.relay.RelayStandIn
import stubs.relay.admin

@RunWith(RobolectricTestRunner::class)
class AdminScreensTest {
    /**
     * The Android rule exposes its ComponentActivity, which the portal test needs for the decor
     * view and for the intents it starts.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Waits up to 8 seconds for at least one node with the text, matched exactly unless substring
     * is set; the test fails on timeout.
     */
    private fun shows(text: String, substring: Boolean = false) = compose.waitUntil(8_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The reverse of shows: waits until no node carries exactly this text.
     */
    private fun gone(text: String) = compose.waitUntil(8_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /**
     * Scrolls the tab into view before clicking, because the tab row can hold more tabs than fit
     * on screen.
     */
    private fun tab(name: String) = compose.onNodeWithText(name).performScrollTo().performClick()

    /**
     * Two computers with owner info, two security questions with answers, and an optional lock.
     * pairWith puts a bearer in Settings before any screen is shown.
     */
    private fun adminRelay(locked: Boolean = false) = RelayStandIn.start {
        computer("pc-1", "alpha").admin.info["owner"] = JsonPrimitive("ann@example.org")
        computer("pc-2", "beta").admin.info["owner"] = JsonPrimitive("bob@example.org")
        admin.questions["First pet?"] = "Rex"
        admin.questions["Home town?"] = "Lyon"
        admin.locked = locked
    }.also { pairWith(it) }

    @Test fun theSecurityAnswersUnlockTheAdminAreaAreChangedAndLockShutsIt() {
        val relay = adminRelay(locked = true)
        compose.showScreen { AdminScreen(it) }
        shows("First pet?")
        compose.onAllNodesWithText("Answer")[0].performTextInput(" rex ")
        compose.onAllNodesWithText("Answer")[1].performTextInput("Paris")
        compose.onNodeWithText("Unlock").performClick()
        shows("Those answers don't match.")
        assertTrue(relay.fleet.admin.locked)

        compose.onAllNodesWithText("Answer")[0].performTextInput("rex")
        compose.onAllNodesWithText("Answer")[1].performTextInput("LYON")
        // The second attempt, with answers differing in case from the stored ones, unlocks and
        // opens on the computer list.
        compose.onNodeWithText("Unlock").performClick()
        shows("alpha")
        assertFalse(relay.fleet.admin.locked)

        tab("Releases")
        compose.onNodeWithText("Change security questions").performClick()
        // Index 1 is the second question. After it is removed, only one Answer field is left.
        compose.onAllNodesWithText("Remove")[1].performScrollTo().performClick()
        gone("Home town?")
        compose.onNodeWithText("Answer").performTextInput("Max")
        compose.onNodeWithText("Save").performClick()
        // Saving replaces the whole set: only the kept question remains, with its new answer.
        eventually { relay.fleet.admin.questions == mapOf("First pet?" to "Max") }

        compose.onNodeWithContentDescription("Lock admin").performClick()
        shows("First pet?")
        gone("Home town?")
        assertTrue(relay.fleet.admin.locked)
    }

    @Test fun computersFilterAndARevokeNeedsConfirming() {
        val relay = adminRelay()
        val pc = relay.fleet.computers.getValue("pc-2").admin
        compose.showScreen { AdminScreen(it) }
        shows("alpha")
        // Filtering on part of one owner's address hides the other computer.
        compose.onNodeWithText("Filter by name, owner, model").performTextInput("bob@")
        gone("alpha")
        compose.onNodeWithText("beta").performClick()
        shows("Request check-in")
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        shows("Remote logging on")
        assertTrue(pc.logging)
        compose.onNodeWithText("Request check-in").performScrollTo().performClick()
        shows("Check-in requested")
        assertTrue(pc.checkinRequested)

        // Revoke needs confirming: Cancel leaves the computer untouched, and the dialog's Revoke
        // applies it.
        compose.onNodeWithText("Revoke computer…").performScrollTo().performClick()
        compose.onNodeWithText("Cancel").performClick()
        assertFalse(pc.revoked)
        compose.onNodeWithText("Revoke computer…").performScrollTo().performClick()
        compose.onNodeWithText("Revoke").performClick()
        shows("Computer revoked")
        shows("Revoked")
        assertTrue(pc.revoked)
    }

    @Test fun usersBetaRequestsAndSuspensionRoundTrip() {
        val relay = adminRelay()
        val ann = relay.fleet.admin.user("u1", "ann@example.org", betaStatus = "pending")
        compose.showScreen { AdminScreen(it) }
        shows("alpha")
        tab("Users")
        shows("ann@example.org")
        compose.onNodeWithText("ann@example.org").performClick()
        // Waits for the user detail to list a computer line that starts with its hostname and a
        // dash.
        shows("alpha — ", substring = true)
        compose.onNodeWithText("Approve beta").performScrollTo().performClick()
        shows("Beta approved")
        assertEquals("approved", ann.betaStatus)

        // Suspending also asks for confirmation. Afterwards the same place offers Restore account,
        // which undoes it.
        compose.onNodeWithText("Suspend account").performScrollTo().performClick()
        compose.onNodeWithText("Suspend").performClick()
        shows("Account suspended")
        assertTrue(ann.suspended)
        shows("Restore account")
        compose.onNodeWithText("Restore account").performScrollTo().performClick()
        shows("Account restored")
        assertFalse(ann.suspended)
    }

    @Test fun queueAndFeedbackAreAnsweredAndReleasesOpenThePortal() {
        val relay = adminRelay()
        val item = QueueItem("q1", "ann@example.org", "Install the GPU driver on alpha?").also { relay.fleet.admin.queue += it }
        val feedback = FeedbackItem("f1", "bob@example.org", "Love the new dashboard").also { relay.fleet.admin.feedback += it }
        // The portal route is registered with its page placeholder, so the route reader returned
        // by showScreen can see the app navigate there.
        val route = compose.showScreen("admin/portal?page={page}") { AdminScreen(it) }
        shows("alpha")
        tab("AI queue")
        shows("Install the GPU driver on alpha?")
        compose.onNodeWithText("Note (optional)").performTextInput("fine, it's the lab box")
        compose.onNodeWithText("Approve").performClick()
        shows("Approved — the AI server will answer it shortly.")
        shows("Nothing waiting for you.")
        assertEquals("approve", item.decision)
        assertEquals("fine, it's the lab box", item.note)

        tab("Feedback")
        shows("Love the new dashboard")
        compose.onNodeWithText("Reply to the user (optional)").performTextInput("Thanks!")
        compose.onNodeWithText("Answer").performClick()
        shows("Feedback answered")
        assertEquals("Thanks!", feedback.reply)

        tab("Releases")
        compose.onNodeWithText("Manage releases in the portal").performClick()
        // The releases link moves the app to the portal route rather than opening anything in
        // place.
        eventually { route() == "admin/portal?page={page}" }
    }

    @Test fun logsAreSearchedGroupedAndPaged() {
        val relay = adminRelay()
        // Sixty entries from one host and service. The minute is it % 60, so entry 60 lands at
        // minute 00.
        relay.fleet.admin.logs += (1..60).map { LogEntry("2024-05-01T10:%02d:00Z".format(it % 60), "alpha", "sshd", "Accepted key $it") }
        // Three identical messages from another host, which the list folds into one line with ×3.
        relay.fleet.admin.logs += List(3) { LogEntry("2024-05-01T11:0$it:00Z", "beta", "kernel", "BOOT FAILURE") }
        compose.showScreen { AdminScreen(it) }
        shows("alpha")
        tab("Logs")
        shows("kernel: BOOT FAILURE ×3")
        val list = compose.onNode(hasScrollToIndexAction())
        // The first page does not hold every entry. Show more loads the rest, after which entry 1
        // can be reached and the button is gone.
        list.performScrollToNode(hasText("Show more"))
        compose.onNodeWithText("Show more").performClick()
        list.performScrollToNode(hasText("sshd: Accepted key 1"))
        gone("Show more")

        // "key 6" matches only entries 6 and 60 and hides the kernel group.
        compose.onNodeWithText("Search (e.g. FAILED, BOOT FAILURE, a hostname)").performTextInput("key 6")
        gone("kernel: BOOT FAILURE ×3")
        shows("sshd: Accepted key 60")
        // BETA matches the beta host's entries although the host is written in lowercase, and the
        // sshd entries go away.
        compose.onNodeWithText("key 6").performTextReplacement("BETA")
        shows("kernel: BOOT FAILURE ×3")
        gone("sshd: Accepted key 60")
    }

    @Test fun thePortalOpensAtItsPageKeepsItsLinksAndSendsOthersOut() {
        compose.showScreen { AdminPortalScreen(it, "users") }
        // waitForIdle lets the hosted WebView be created and load its first URL before the shadow
        // is read.
        compose.waitForIdle()
        val web = findWebView(compose.activity.window.decorView)!!
        val shadow = shadowOf(web)
        assertEquals("https://portal.example/admin.php?page=users", shadow.lastLoadedUrl)
        // A link on the portal's own pages stays in the WebView (not overridden). A link to
        // another host is taken over and opened as an intent carrying that URL.
        assertFalse(shadow.webViewClient.shouldOverrideUrlLoading(web, request("https://portal.example/admin.php?page=releases")))
        assertTrue(shadow.webViewClient.shouldOverrideUrlLoading(web, request("https://docs.example.org/guide")))
        assertEquals("https://docs.example.org/guide", shadowOf(compose.activity).nextStartedActivity.dataString)
        compose.onNodeWithContentDescription("Reload").performClick()
        // The Reload action calls reload on the WebView exactly once.
        assertEquals(1, shadow.reloadInvocations)
    }

    /**
     * Searches the view tree depth-first and returns the first WebView found.
     */
    private fun findWebView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }

    /**
     * A main-frame GET request with a user gesture and no headers, enough for
     * shouldOverrideUrlLoading to decide by its URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
