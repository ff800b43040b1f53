package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * This duplicates ToolsWakeLabel's text, and changing one leaves the other as it is.
 */
@Suppress("ktlint:standard:filename", "ktlint:standard:class-naming")
internal val ToolsWakeLabelCopy: @Composable RowScope.() -> Unit = {
    Text("Wake")
}
