/*
 * Supplies constant row-scoped confirm text, wrapped as DashboardScreenLambdas.switchConfirmLabel.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DashboardSwitchConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("Yes, switch")
}
