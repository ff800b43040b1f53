package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same RowScope shape, so it is registered as Function3 in DashboardScreenLambdas.
 */
internal val DashboardSwitchLabel: @Composable RowScope.() -> Unit = {
    Text("Switch to source image")
}
