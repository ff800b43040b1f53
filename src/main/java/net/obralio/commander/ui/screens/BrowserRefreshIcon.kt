/*
 * Holds the browser's refresh icon as a composable slot value.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The null description gives screen readers no label.
 */
internal val BrowserRefreshIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Refresh,
        null,
    )
}
