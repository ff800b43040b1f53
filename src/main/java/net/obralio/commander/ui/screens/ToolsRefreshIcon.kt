package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Suppress("UNUSED")
internal object ToolsRefreshIcon {
    @Composable
    operator fun invoke() {
        // Unlike the back arrows, this icon has a description that screen readers announce.
        Icon(Icons.Default.Refresh, "Refresh")
    }
}
