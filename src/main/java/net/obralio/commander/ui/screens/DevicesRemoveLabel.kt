/*
 * Supplies removal text whose color is read from MaterialTheme during composition, so it follows
 * the active color scheme.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DevicesRemoveLabel: @Composable () -> Unit = {
    Text("Remove from my account", color = MaterialTheme.colorScheme.error)
}
