package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * This has a RowScope receiver, so passing it where () -> Unit is expected fails to compile.
 */
@Suppress("ktlint:standard:filename", "ktlint:standard:class-naming")
internal val ToolsShutdownLabel: @Composable RowScope.() -> Unit = {
    Text("Shutdown")
}
