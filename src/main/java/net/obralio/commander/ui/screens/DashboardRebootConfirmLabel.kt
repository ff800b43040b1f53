package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shown via DashboardRebootConfirmLabelContent, which provides the RowScope receiver this invoke
 * needs.
 */
object DashboardRebootConfirmLabel {
    @Composable
    operator fun RowScope.invoke() {
        // This is the short form of the DashboardRebootServerLabel label, and it is
        // also row-scoped.
        Text("Reboot")
    }
}
