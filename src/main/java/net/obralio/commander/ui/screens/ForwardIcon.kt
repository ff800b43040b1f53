/*
 * Stores a composable lambda that draws the Material Forward icon with no content description.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val ForwardIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Forward, null)
}
