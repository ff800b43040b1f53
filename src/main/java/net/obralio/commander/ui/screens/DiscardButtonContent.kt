/*
 * Shows the label "Discard" in the palette's label colour, for use inside a caller's button row.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.obralio.commander.ui.theme.FreezeOsPalette

@Composable
internal fun RowScope.DiscardButtonContent(palette: FreezeOsPalette) {
    Text(
        text = "Discard",
        color = palette.label,
    )
}
