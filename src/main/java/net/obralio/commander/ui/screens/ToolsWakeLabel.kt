package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * This shows the same text as ToolsWakeLabelCopy but is a separate value, so edit both together.
 */
@Suppress("ktlint:standard:filename", "ktlint:standard:class-naming")
internal val ToolsWakeLabel: @Composable RowScope.() -> Unit = {
    Text("Wake")
}
