/*
 * Supplies fixed row-scoped label text, wrapped as DashboardScreenLambdas.cancelCountdownLabel
 * under its own key.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DashboardCancelCountdownLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel countdown on device")
}
