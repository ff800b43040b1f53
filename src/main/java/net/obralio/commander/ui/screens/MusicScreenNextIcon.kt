/*
 * Composable lambda that draws the Material skip-next icon, with "Next" as its accessibility
 * description.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val MusicScreenNextIcon = @Composable {
    Icon(Icons.Default.SkipNext, "Next")
}
