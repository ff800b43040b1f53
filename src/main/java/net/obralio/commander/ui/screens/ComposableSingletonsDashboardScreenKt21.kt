package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsDashboardScreenKt21 {
    @Composable
    operator fun RowScope.invoke() {
        // This is the short form of the ComposableSingletonsDashboardScreenKt20 label, and it is
        // also row-scoped.
        Text("Reboot")
    }
}
