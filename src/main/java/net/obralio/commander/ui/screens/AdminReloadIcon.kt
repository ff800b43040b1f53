/*
 * Draws the same refresh glyph as AdminRefreshIcon, but screen readers announce it as "Reload"
 * instead.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object AdminReloadIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Refresh, "Reload")
    }
}
