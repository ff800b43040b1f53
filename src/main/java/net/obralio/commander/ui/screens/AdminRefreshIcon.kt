/*
 * Draws the Material refresh icon described as "Refresh"; AdminReloadIcon shows the same glyph but
 * announces "Reload".
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object AdminRefreshIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Refresh, "Refresh")
    }
}
