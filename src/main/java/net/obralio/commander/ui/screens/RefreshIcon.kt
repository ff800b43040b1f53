/*
 * Draws the Material refresh icon, with "Refresh" as its content description for screen readers
 * and other accessibility services.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun RefreshIcon() { Icon(Icons.Default.Refresh, "Refresh") }
