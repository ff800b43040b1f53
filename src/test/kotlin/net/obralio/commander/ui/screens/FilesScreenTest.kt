/*
 * Drives the files screen for computer pc-1 against a relay started with RelayStandIn. The tests
 * check browsing, the computer's error text, upload, download, delete, and what the screen offers
 * when file listing is unavailable. Each test calls show, which starts the relay, pairs the app
 * with it, puts files in the computer's shared folder on disk, and installs an activity-result
 * registry that answers the screen's picker at once. Assertions read the shared folder and the
 * app's Downloads directory directly, so the UI and the disk are checked against each other.
 */
package net.obralio.commander.ui.screens

import android.net.Uri
import android.os.Environment
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import java.io.File
import net.obralio.commander.CommanderApp
import net.obralio.commander.eventually
import net.obralio.commander.pairWith
import net.obralio.commander.showScreen
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.relay.Computer
import stubs.relay.RelayStandIn
import stubs.relay.sharedFolder

@RunWith(RobolectricTestRunner::class)
class FilesScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app: CommanderApp = ApplicationProvider.getApplicationContext()
    /**
     * Holds 1536 bytes counting 0, 1, 2 … and wrapping through toByte, so a byte-for-byte
     * comparison catches truncation or reordering. 1536 / 1024 = 1.5, which is why the root
     * listing must show "1.5 KB".
     */
    private val big = ByteArray(1536) { it.toByte() }

    /** The screen on pc-1, whose folder holds docs/a.txt and big.bin; a pick answers with [picked]. */
    private fun show(picked: Uri? = null, setUp: Computer.() -> Unit = {}): Pair<Computer, () -> String?> {
        // setUp runs on the new computer inside the start builder, so a test can change its ops
        // before the app first talks to it; pairWith needs the started relay, so it comes after.
        val relay = RelayStandIn.start { computer("pc-1", "alpha", mine = true).setUp() }
        pairWith(relay)
        val pc = relay.fleet.computers.getValue("pc-1")
        // The docs folder must exist first, because File.writeText does not create a missing
        // parent directory.
        File(pc.sharedFolder.root, "docs").mkdir()
        File(pc.sharedFolder.root, "docs/a.txt").writeText("abc")
        File(pc.sharedFolder.root, "big.bin").writeBytes(big)
        // onLaunch opens nothing and dispatches picked straight back under the same request code,
        // so the screen's launcher callback gets the Uri at once; with the default null it gets no
        // Uri.
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, picked)
                }
            }
        }
        // The CompositionLocalProvider makes LocalActivityResultRegistryOwner resolve to the
        // picker above instead of the host activity. The returned route reads the current
        // destination, which the settings test compares with "enroll".
        val route = compose.showScreen("enroll") { nav ->
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { FilesScreen(nav, "pc-1") }
        }
        // Returns the computer for disk checks and the route reader for navigation checks.
        return pc to route
    }

    /**
     * Waits up to 10 s until nodes with exactly this text exist (yes) or none exist (yes = false),
     * because listings come back from the relay asynchronously.
     */
    private fun shows(text: String, yes: Boolean = true) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == yes }

    @Test fun browsesIntoAFolderAndBackAndShowsTheComputersError() {
        show()
        // 1.5 KB is big.bin's size, so seeing it shows the root listing has loaded.
        shows("1.5 KB")
        compose.onNodeWithText("docs").performClick()
        shows("a.txt")
        // 3 B is the three bytes of "abc" written to docs/a.txt.
        shows("3 B")
        // ".." goes up to the parent, where big.bin is listed again.
        compose.onNodeWithText("..").performClick()
        shows("big.bin")
        // The path field starts as "/". Replacing it with a path that does not exist and pressing
        // Go must show the computer's own error message.
        compose.onNodeWithText("/").performTextReplacement("/nope")
        compose.onNodeWithText("Go").performClick()
        shows("no such file or directory: /nope")
    }

    @Test fun uploadsDownloadsAndDeletes() {
        val note = File(app.cacheDir, "note.txt").apply { writeText("hello") }
        // The picker answers with note.txt from the app cache, so Upload copies it into the root
        // of the shared folder.
        val (pc, _) = show(Uri.fromFile(note))
        shows("big.bin")
        compose.onNodeWithContentDescription("Upload").performClick()
        shows("note.txt")
        assertEquals("hello", File(pc.sharedFolder.root, "note.txt").readText())

        // A file is tapped first, then Download saves it under the app's external Downloads
        // directory with the same name.
        compose.onNodeWithText("big.bin").performClick()
        compose.onNodeWithText("Download").performClick()
        val saved = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "big.bin")
        // The download completes asynchronously, so the test polls for the file before it compares
        // bytes.
        eventually { saved.exists() }
        assertArrayEquals(big, saved.readBytes())

        compose.onNodeWithText("note.txt").performClick()
        compose.onNodeWithContentDescription("Delete").performClick()
        shows("note.txt", yes = false)
        // Sorted because File.list returns names in no particular order.
        assertEquals(listOf("big.bin", "docs"), pc.sharedFolder.root.list()!!.sorted())
    }

    @Test fun aComputerWithoutAFileBackendOffersTheSettings() {
        // With "files.list" removed from the computer's ops before pairing, the screen shows its
        // "Select a backend" state.
        val (_, route) = show { ops.remove("files.list") }
        shows("Select a backend")
        compose.onNodeWithText("Open settings").performClick()
        // Open settings must reach the enroll route within 5 s.
        compose.waitUntil(5_000) { route() == "enroll" }
    }
}
