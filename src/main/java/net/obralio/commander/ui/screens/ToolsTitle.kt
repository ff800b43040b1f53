package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("UNUSED")
internal object ToolsTitle {
    @Composable
    operator fun invoke() {
        // No RowScope receiver, so this fits slots that take a plain composable.
        Text("Tools")
    }
}
