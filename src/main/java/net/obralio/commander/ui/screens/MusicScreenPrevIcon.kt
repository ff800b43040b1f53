/*
 * Composable lambda that draws the Material skip-previous icon, with "Prev" as its accessibility
 * description.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val MusicScreenPrevIcon = @Composable {
    Icon(Icons.Default.SkipPrevious, "Prev")
}
