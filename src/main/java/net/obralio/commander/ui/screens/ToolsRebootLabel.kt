package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * As a top-level val, this is initialised once and every caller shares the same lambda.
 */
@Suppress("ktlint:standard:filename", "ktlint:standard:class-naming")
internal val ToolsRebootLabel: @Composable RowScope.() -> Unit = {
    Text("Reboot")
}
