package net.obralio.commander.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

// Values are Compose Color (ARGB, 0xAARRGGBB) with a full alpha channel.
// Theme data parses its hex strings once into this class; the rest of the UI
// never touches the wire format.
data class FreezeOsPalette(
    val themeName: String = "FreezeOS-Tron",

    // Accent ramp
    val accent:  Color = Color(0xFF00D4FF),   // primary
    val secondary: Color = Color(0xFF00CCAA), // secondary
    val warn:    Color  = Color(0xFFE8820C),  // error / warnings
    val ident:   Color  = Color(0xFFF0C050),  // tertiary
    val label:   Color  = Color(0xFF4A6A7A),  // outline
    val value:   Color  = Color(0xFFC8E8F0),  // text on background and surface
    val deep:    Color  = Color(0xFF0A3040),  // primary container
    val mid:     Color  = Color(0xFF003848),  // secondary container
    val soft:    Color  = Color(0xFF6EC8DB),  // dim/subtle text

    // Surfaces
    val bg:      Color = Color(0xFF050810),
    val surface: Color = Color(0xFF0A1424),
) {
    // Material 3 dark color scheme derived from this palette.
    fun toColorScheme(): ColorScheme = darkColorScheme(
        primary            = accent,
        onPrimary          = Color.Black,
        primaryContainer   = deep,
        onPrimaryContainer = accent,
        secondary          = secondary,
        onSecondary        = Color.Black,
        secondaryContainer = mid,
        onSecondaryContainer = soft,
        tertiary           = ident,
        onTertiary         = Color.Black,
        background         = bg,
        onBackground       = value,
        surface            = surface,
        onSurface          = value,
        surfaceVariant     = mid,
        onSurfaceVariant   = soft,
        error              = warn,
        onError            = Color.Black,
        outline            = label,
        outlineVariant     = deep,
    )
}
