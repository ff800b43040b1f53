/*
 * Supplies a constant title block with no receiver, wrapped as DashboardScreenLambdas.switchTitle.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DashboardSwitchTitle: @Composable () -> Unit = {
    Text("Switch to FreezeOS Linux?")
}
