package net.obralio.commander

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.relay.RelayStandIn

/**
 * The README's start command (not part of the test suite): MainActivity under Robolectric with the
 * stand-ins, its first screen written to target/start/ — screen.txt (what it shows) and screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    /**
     * The empty rule has no activity of its own. It works on whatever Compose content the activity
     * launched by ActivityScenario shows.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // One computer is marked as the user's own. A fresh pairing code is printed so whoever
        // runs this can pair by hand.
        RelayStandIn.start { computer("pc-1", "alpha", mine = true); println("pairing code: " + issuePairCode()) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(20_000) { compose.onRoot().printToString().contains("Text = ") }
            val out = File("target/start").apply { mkdirs() }
            // The unmerged tree at unlimited depth lists every nested node, not only the merged
            // semantics.
            File(out, "screen.txt").writeText(compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE) + "\n")
            // onActivity runs the block on the main thread, where views must be drawn.
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                // This gives real pixels only because the class runs in native graphics mode.
                view.draw(Canvas(bitmap))
                File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("first screen written to ${out.absolutePath}/screen.txt and screen.png")
        }
    }
}
