package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("UNUSED")
internal object ToolsRevertTitle {
    @Composable
    operator fun invoke() {
        // No RowScope receiver, so it fits slots that take a plain composable.
        Text("Return to FreezeOS Legacy (Debian)?")
    }
}
