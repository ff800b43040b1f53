/*
 * Stores a composable lambda that draws the Material Close icon, described as "Clear" for
 * accessibility.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val ClearIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, "Clear")
}
