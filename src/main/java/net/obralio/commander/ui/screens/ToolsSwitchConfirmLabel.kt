package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("UNUSED")
internal object ToolsSwitchConfirmLabel {
    @Composable
    operator fun RowScope.invoke() {
        // Row-scoped label with fixed English text and no resource lookup.
        Text("Yes, switch")
    }
}
