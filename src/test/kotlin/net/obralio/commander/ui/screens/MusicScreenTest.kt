/*
 * Drives the music screen for pc-1 against a relay started with RelayStandIn. The computer's
 * pc.music holds a map of files plus the current track, pause state, position, volume and open
 * streams. open starts the relay, pairs the app, composes MusicScreen while keeping its
 * NavHostController so a test can navigate away, and waits until Runaway is listed. The tests
 * cover listing, search and rescan; playback on the computer with transport, seek and volume; and
 * playing and saving on the phone through Robolectric's MediaPlayer and ContentResolver shadows.
 */
package net.obralio.commander.ui.screens

import android.net.Uri
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import net.obralio.commander.CommanderApp
import net.obralio.commander.pairWith
import net.obralio.commander.showScreen
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.relay.Computer
import stubs.relay.RelayStandIn
import stubs.relay.music

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class MusicScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app: CommanderApp = ApplicationProvider.getApplicationContext()
    /**
     * The lateinit fields are set only by open, so each test calls open before using relay, pc or
     * nav.
     */
    private lateinit var relay: RelayStandIn
    private lateinit var pc: Computer
    private lateinit var nav: NavHostController

    private fun open() {
        relay = RelayStandIn.start { computer("pc-1", "alpha", mine = true) }
        pc = relay.fleet.computers.getValue("pc-1")
        pairWith(relay)
        // nav is taken from the showScreen callback. "away" is the route that the session test
        // navigates to in order to leave the screen.
        compose.showScreen("away") { n -> nav = n; MusicScreen(n, "pc-1") }
        waitFor("Runaway")
    }

    /**
     * Checks once without waiting, so it can be used inside waitUntil conditions and plain asserts
     * alike.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shows(text) }
    private fun waitForIcon(desc: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Text replacement swaps out the whole query instead of appending to it.
     */
    private fun search(q: String) = compose.onNodeWithText("Search library").performTextReplacement(q)

    @Test fun libraryListsSearchesAndRescans() {
        open()
        assertTrue(shows("Northern Lights") && shows("Glass Bay"))
        // Glass Bay's path lies under Kite, so the lowercase query "kite" keeps it and drops
        // Runaway and Northern Lights.
        search("kite")
        compose.waitUntil { !shows("Runaway") }
        assertTrue(shows("Glass Bay") && !shows("Northern Lights"))

        // The new file is under Kite too, so after Rescan reloads the library it passes the kite
        // filter that is still applied.
        pc.music.files["/srv/music/Kite/Tide Pool.ogg"] = ByteArray(10)
        compose.onNodeWithContentDescription("Rescan").performClick()
        waitFor("Tide Pool")
        assertTrue(shows("Glass Bay"))
    }

    @Test fun boxPlayAndTransportDriveTheComputerAndLeavingClosesTheSession() {
        open()
        search("runaway")
        compose.waitUntil { !shows("Glass Bay") }
        // With only Runaway listed there is a single Play on Box button. The Pause icon appears
        // once the computer is playing.
        compose.onNodeWithContentDescription("Play on Box").performClick()
        waitForIcon("Pause")
        assertEquals("/srv/music/Aurora/Runaway.mp3", pc.music.current)
        assertTrue(shows("Runaway") && !pc.music.paused)

        compose.onNodeWithContentDescription("Pause").performClick()
        waitForIcon("Play")
        assertTrue(pc.music.paused)
        compose.onNodeWithContentDescription("Play").performClick()
        waitForIcon("Pause")
        assertTrue(!pc.music.paused)

        // Next moves the computer to Glass Bay and Prev moves it back to Runaway, and both are
        // checked against pc.music.current.
        compose.onNodeWithContentDescription("Next").performClick()
        waitFor("Glass Bay")
        assertEquals("/srv/music/Kite/Glass Bay.flac", pc.music.current)
        compose.onNodeWithContentDescription("Prev").performClick()
        compose.waitUntil { !shows("Glass Bay") }
        assertEquals("/srv/music/Aurora/Runaway.mp3", pc.music.current)

        // Seek (the first slider, 0..duration) and volume (the second, 0..1).
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // Setting the first slider to 3f must seek the computer to position 3.0.
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(3f) }
        compose.waitUntil(10_000) { pc.music.position == 3.0 }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        // 0.8f does not convert exactly to a double, so the volume is checked within a range
        // around 0.8.
        compose.waitUntil(10_000) { pc.music.volume > 0.79 && pc.music.volume < 0.81 }

        // A refused op shows its snack.
        pc.music.files.remove("/srv/music/Aurora/Runaway.mp3")
        // With the file gone the computer refuses to play, and the snackbar shows its error after
        // "Box play:".
        compose.onNodeWithContentDescription("Play on Box").performClick()
        waitFor("Box play: no such track: /srv/music/Aurora/Runaway.mp3")

        // The screen keeps exactly one relay session open while it is shown.
        val sid = relay.fleet.sessions.keys.single()
        // Navigation runs on the UI thread. Leaving the screen disposes it, and that must close
        // its session on the relay.
        compose.runOnUiThread { nav.navigate("away") }
        compose.waitUntil(10_000) { sid in relay.fleet.closedSessions }
    }

    @Test fun phonePlayCachesTheBytesAndStartsThePlayerAndDownloadSavesThem() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every media file reports a duration of 2500 ms, and each player's shadow is collected so
        // its state can be checked later.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_500, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        open()
        val path = "/srv/music/Kite/Glass Bay.flac"
        search("glass")
        compose.waitUntil { !shows("Runaway") }

        compose.onNodeWithContentDescription("Play here").performClick()
        waitForIcon("Stop")
        // Play here caches the whole track in cacheDir as music_*.flac and plays from that file.
        val cached = app.cacheDir.listFiles()!!.single { it.name.startsWith("music_") && it.name.endsWith(".flac") }
        assertArrayEquals(pc.music.files.getValue(path), cached.readBytes())
        // No stream was opened on the computer, because the bytes were fetched before playback.
        assertTrue(pc.music.streams.isEmpty())
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        waitFor("Streaming \"Glass Bay\" to phone")

        compose.onNodeWithContentDescription("Stop").performClick()
        compose.waitUntil { compose.onAllNodesWithContentDescription("Stop").fetchSemanticsNodes().isEmpty() }
        // Stop releases the player, which leaves its shadow in the END state.
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)

        val resolver = shadowOf(app.contentResolver)
        resolver.setNextDatabaseIdForInserts(0)
        val saved = ByteArrayOutputStream()
        // The stream is registered for the Uri that the Download insert is expected to produce, so
        // saved receives the bytes the screen writes.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        compose.onNodeWithContentDescription("Download").performClick()
        waitFor("Saved to Music/FreezeOS")
        // Download must make exactly one MediaStore insert, and its display name and relative path
        // are checked.
        val values = resolver.insertStatements.single().contentValues
        assertEquals("Glass Bay.flac", values.getAsString(MediaColumns.DISPLAY_NAME))
        assertEquals("Music/FreezeOS", values.getAsString(MediaColumns.RELATIVE_PATH))
        assertArrayEquals(pc.music.files.getValue(path), saved.toByteArray())
    }
}
