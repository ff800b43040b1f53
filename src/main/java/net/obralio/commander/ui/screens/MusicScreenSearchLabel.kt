/*
 * Shared composable for the Music screen's search label, using a hardcoded string.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val MusicScreenSearchLabel: @Composable () -> Unit = {
  Text(text = "Search library")
}
