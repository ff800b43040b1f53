/*
 * Composable lambda that draws the Material stop icon, described as "Stop".
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal val MusicScreenStopIcon = @Composable {
    // The tint is read from the current theme's onSecondaryContainer colour instead of the
    // inherited content colour the neighbouring icons keep.
    Icon(Icons.Default.Stop, "Stop", tint = MaterialTheme.colorScheme.onSecondaryContainer)
}
