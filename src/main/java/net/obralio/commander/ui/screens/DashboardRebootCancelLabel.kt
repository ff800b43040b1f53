package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shown via DashboardRebootCancelLabelContent, which provides the RowScope receiver this invoke
 * needs.
 */
object DashboardRebootCancelLabel {
    @Composable
    operator fun RowScope.invoke() {
        // Same text as DashboardRevertCancelLabel, but editing one leaves the other
        // unchanged.
        Text("Cancel")
    }
}
