/*
 * Stores a composable lambda that draws the Material Block icon with no content description.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val BlockIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Block, null)
}
