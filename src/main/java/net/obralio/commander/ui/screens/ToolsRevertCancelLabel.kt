package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("UNUSED")
internal object ToolsRevertCancelLabel {
    @Composable
    operator fun RowScope.invoke() {
        // Each "Cancel" object stands alone, so editing one leaves the others unchanged.
        Text("Cancel")
    }
}
