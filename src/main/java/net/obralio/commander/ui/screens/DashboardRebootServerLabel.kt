package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shown via DashboardRebootServerLabelContent, which provides the RowScope receiver this invoke
 * needs.
 */
object DashboardRebootServerLabel {
    @Composable
    operator fun RowScope.invoke() {
        // This is the longer form of the DashboardRebootConfirmLabel label, and the
        // two are kept separately.
        Text("Reboot server")
    }
}
