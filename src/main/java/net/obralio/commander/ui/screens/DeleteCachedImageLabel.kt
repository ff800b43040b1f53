/*
 * Renders the fixed label for a row-scoped button that deletes the cached image, tinted with the
 * palette's label colour.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.obralio.commander.ui.theme.FreezeOsPalette

@Composable
fun RowScope.DeleteCachedImageLabel(palette: FreezeOsPalette) {
    Text("Delete cached image", color = palette.label)
}
