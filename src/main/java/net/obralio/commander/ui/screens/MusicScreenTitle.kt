/*
 * Shared composable that draws the Music screen's title from a hardcoded string.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val MusicScreenTitle: @Composable () -> Unit = {
  Text(text = "Music")
}
