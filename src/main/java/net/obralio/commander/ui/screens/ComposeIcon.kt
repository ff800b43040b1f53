/*
 * Stores a composable lambda that draws the Material Edit pencil icon, described as "Compose".
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val ComposeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Edit, "Compose")
}
