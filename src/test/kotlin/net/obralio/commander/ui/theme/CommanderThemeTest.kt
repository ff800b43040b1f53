package net.obralio.commander.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommanderThemeTest {
    @get:Rule val compose = createComposeRule()

    @After fun reset() = PaletteHolder.set(FreezeOsPalette())

    @Test fun appliedPaletteIsWhatTheThemeGives() {
        var primary = Color.Unspecified
        var accent = Color.Unspecified
        compose.setContent {
            CommanderTheme {
                primary = MaterialTheme.colorScheme.primary
                accent = LocalPalette.current.accent
            }
        }
        compose.waitForIdle()
        assertEquals(FreezeOsPalette().accent, primary)

        PaletteHolder.applyFromJson(Json.parseToJsonElement("""{"theme":"t","palette":{"accent":"#123456"}}""").jsonObject)
        compose.waitForIdle()
        assertEquals(Color(0xFF123456), primary)
        assertEquals(Color(0xFF123456), accent)
    }
}
