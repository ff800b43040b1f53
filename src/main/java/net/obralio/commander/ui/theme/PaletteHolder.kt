/*
 * Keeps one palette for the process in a StateFlow that starts from the defaults of
 * FreezeOsPalette. set replaces it whole, while applyFromJson overlays colors from a theme JSON
 * object onto the current palette, keeping each current value whose key is missing or unparsable.
 */
package net.obralio.commander.ui.theme

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Process-wide palette holder. Compose nodes read `flow` to recompose when
// the palette changes.
object PaletteHolder {
    private val _flow = MutableStateFlow(FreezeOsPalette())
    val flow: StateFlow<FreezeOsPalette> = _flow

    /**
     * Replaces the palette wholesale; collectors of flow see the new value.
     */
    fun set(p: FreezeOsPalette) { _flow.value = p }

    fun applyFromJson(themeJson: JsonObject) {
        val p = themeJson["palette"] as? JsonObject
        val current = _flow.value
        fun hex(key: String, default: Color): Color {
            // Takes the string content only when the key holds a JSON primitive; a missing palette
            // object or key returns the default.
            val raw = (p?.get(key) as? JsonPrimitive)
                ?.content?.removePrefix("#") ?: return default
            return try {
                // Forces full alpha: "#0A1424" parses to 0x0A1424 and becomes 0xFF0A1424.
                Color(raw.toLong(16) or 0xFF_00_00_00L)
            } catch (_: NumberFormatException) {
                default
            }
        }
        // Read first so the derived surface below uses the new background.
        val bg = hex("bg", current.bg)
        _flow.value = current.copy(
            themeName = (themeJson["theme"] as? JsonPrimitive)
                ?.content ?: current.themeName,
            accent    = hex("accent", current.accent),
            secondary = hex("second", current.secondary),
            warn      = hex("warn", current.warn),
            ident     = hex("ident", current.ident),
            label     = hex("label", current.label),
            value     = hex("value", current.value),
            deep      = hex("deep", current.deep),
            mid       = hex("mid",  current.mid),
            soft      = hex("soft", current.soft),
            bg        = bg,
            // Surface is not read from JSON — approximate it as a
            // slightly lighter variant of `bg`.
            surface   = Color(
                red   = (bg.red   + 0.04f).coerceAtMost(1f),
                green = (bg.green + 0.04f).coerceAtMost(1f),
                blue  = (bg.blue  + 0.04f).coerceAtMost(1f),
            ),
        )
    }
}
