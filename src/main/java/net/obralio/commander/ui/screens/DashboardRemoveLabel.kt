/*
 * Draws "Remove from my account…". The trailing ellipsis is a single character, not three dots.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object DashboardRemoveLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text("Remove from my account…")
    }
}
