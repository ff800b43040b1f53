/*
 * Draws the Music screen's rescan action with the refresh icon, which screen readers announce as
 * "Rescan".
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val MusicScreenRescanIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.Refresh, contentDescription = "Rescan")
}
