/*
 * Draws the default refresh icon. Its null content description means accessibility services do not
 * announce it.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object DashboardRefreshIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Refresh, null)
    }
}
