/*
 * Supplies constant text with no receiver, wrapped as DevicesScreenLambdas.refreshLabel.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DevicesRefreshLabel: @Composable () -> Unit = {
    Text("Refresh")
}
