package net.obralio.commander.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf

/** The palette in effect, for colours the Material scheme has no slot for. */
val LocalPalette = staticCompositionLocalOf { FreezeOsPalette() }

/** Material theme from the current [PaletteHolder] palette; recomposes when a new palette arrives. */
@Composable
fun CommanderTheme(content: @Composable () -> Unit) {
    // collectAsState on a StateFlow starts from its current value, so the first frame already has
    // a palette.
    val palette by PaletteHolder.flow.collectAsState()
    // Provided around MaterialTheme so content reads the scheme and the raw palette from the same
    // value.
    CompositionLocalProvider(LocalPalette provides palette) {
        MaterialTheme(colorScheme = palette.toColorScheme(), content = content)
    }
}
