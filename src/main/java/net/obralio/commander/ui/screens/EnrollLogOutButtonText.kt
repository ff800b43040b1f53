/*
 * Shows the fixed text Log out, callable only inside a RowScope.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.EnrollLogOutButtonText() {
    // The theme's error color sets this label apart from neutral actions.
    Text("Log out", color = MaterialTheme.colorScheme.error)
}
