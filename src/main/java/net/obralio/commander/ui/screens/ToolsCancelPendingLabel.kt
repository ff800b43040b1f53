package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("UNUSED")
internal object ToolsCancelPendingLabel {
    @Composable
    operator fun RowScope.invoke() {
        // Row-scoped label. Its wording is fixed here, not looked up from resources.
        Text("Cancel pending")
    }
}
