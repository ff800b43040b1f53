package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("UNUSED")
internal object ToolsLockLabel {
    @Composable
    operator fun RowScope.invoke() {
        // Literal text, not a string resource, so it is never localized.
        Text("Lock")
    }
}
