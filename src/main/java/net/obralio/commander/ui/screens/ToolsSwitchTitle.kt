package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("UNUSED")
internal object ToolsSwitchTitle {
    @Composable
    operator fun invoke() {
        // No RowScope receiver, so it fits slots that take a plain composable.
        Text("Switch to FreezeOS Linux?")
    }
}
