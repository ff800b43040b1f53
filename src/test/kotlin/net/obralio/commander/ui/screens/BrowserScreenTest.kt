/*
 * Runs the browser screen against a local HTTP server that serves a page whose visit counter goes
 * up with each request, with the phone paired to a relay that has computer "pc-1". The screen is
 * expected to fetch the URL through the computer and load the returned HTML into its single
 * WebView, which shownPage reads back from the shadow. A second URL on a port with no listener
 * checks the "cannot reach" message.
 */
package net.obralio.commander.ui.screens

import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import net.obralio.commander.pairWith
import net.obralio.commander.showScreen
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.relay.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class BrowserScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * The screen loads HTML with loadDataWithBaseURL, so the page is read from the shadow's last
     * such call; the result is null while no WebView or page exists.
     */
    private fun shownPage(): String? = compose.activity.allViews().filterIsInstance<WebView>().singleOrNull()
        ?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }

    @Test fun opensALanPageThroughTheComputerRefreshesItAndShowsWhatItCannotReach() {
        // Each request increments the counter, so the first load shows "visit 1" and Refresh must
        // fetch again to show "visit 2".
        var visits = 0
        // Port 0 asks the system for any free port, which is read back through lan.address.port.
        val lan = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val page = "<html><body><h1>Printer status</h1><p>visit ${++visits}</p></body></html>".toByteArray()
                ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                ex.sendResponseHeaders(200, page.size.toLong())
                ex.responseBody.use { it.write(page) }
            }
            start()
        }
        try {
            pairWith(RelayStandIn.start { computer("pc-1", "alpha", mine = true) })
            compose.showScreen { nav -> BrowserScreen(nav, "pc-1") }
            compose.onNodeWithText("URL (LAN only)").performTextInput("http://127.0.0.1:${lan.address.port}/status")
            compose.onNodeWithText("Go").performClick()
            compose.waitUntil(10_000) { shownPage()?.contains("<h1>Printer status</h1><p>visit 1</p>") == true }
            compose.onNodeWithContentDescription("Refresh").performClick()
            compose.waitUntil(10_000) { shownPage()?.contains("visit 2") == true }

            // The port is bound and then released at once, so nothing is listening on it when the
            // screen tries it.
            val closed = ServerSocket(0).use { it.localPort }
            // The field currently shows the previous URL, so that text is used to find it before
            // its contents are replaced.
            compose.onNodeWithText("http://127.0.0.1:${lan.address.port}/status").performTextReplacement("http://127.0.0.1:$closed/")
            compose.onNodeWithText("Go").performClick()
            compose.waitUntil(10_000) {
                compose.onAllNodesWithText("cannot reach http://127.0.0.1:$closed/", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
        } finally {
            // The server is stopped in finally, so a failed wait does not leave its thread
            // running.
            lan.stop(0)
        }
    }
}
