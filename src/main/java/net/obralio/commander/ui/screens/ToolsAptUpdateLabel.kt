package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver means this can only be passed where a RowScope content lambda is expected.
 */
@Suppress("ktlint:standard:filename", "ktlint:standard:class-naming")
internal val ToolsAptUpdateLabel: @Composable RowScope.() -> Unit = {
    Text("apt update")
}
