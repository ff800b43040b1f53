/*
 * Stores a composable lambda that draws the Material vertical three-dot icon, described as "More".
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val MoreIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MoreVert, "More")
}
