package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("UNUSED")
internal object ToolsLoadLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text("Load")
    }
}
