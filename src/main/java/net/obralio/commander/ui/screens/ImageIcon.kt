/*
 * Stores a composable lambda that draws the Material Image icon with no content description.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val ImageIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Image, null)
}
