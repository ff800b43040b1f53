package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Plain text that captures nothing, so untracked registration in DashboardScreenLambdas holds.
 */
internal val DashboardSwitchCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
