package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import net.obralio.commander.ui.theme.FreezeOsPalette

/** Label content of the update banner's "Later" button. */
@Composable
internal fun RowScope.AppUpdateBannerLaterLabel(palette: FreezeOsPalette) {
  // Uses the palette's label colour; the RowScope receiver means this is called only within a Row.
  Text("Later", color = palette.label)
}
