/*
 * Supplies constant row-scoped label text, wrapped as DashboardScreenLambdas.revertLabel under its
 * own fixed key.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DashboardRevertLabel: @Composable RowScope.() -> Unit = {
    Text("Return to Debian")
}
