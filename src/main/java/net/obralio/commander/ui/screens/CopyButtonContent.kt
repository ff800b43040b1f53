/*
 * Supplies the content for a copy button: one "Copy" label in the palette's accent colour.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.obralio.commander.ui.theme.FreezeOsPalette

internal class CopyButtonContent(private val palette: FreezeOsPalette) {
  /**
   * As a RowScope extension, it can only be called inside a Row-based slot such as a Material
   * button's content.
   */
  @Composable
  operator fun RowScope.invoke() {
    Text("Copy", color = palette.accent)
  }
}
