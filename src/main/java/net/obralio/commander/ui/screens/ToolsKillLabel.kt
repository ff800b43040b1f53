package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The text is rendered exactly as written, with no case change applied here.
 */
@Suppress("ktlint:standard:filename", "ktlint:standard:class-naming")
internal val ToolsKillLabel: @Composable RowScope.() -> Unit = {
    Text("kill")
}
