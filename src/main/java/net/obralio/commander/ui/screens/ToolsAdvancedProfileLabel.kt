package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * This is a plain composable without RowScope, so RowScope-typed content slots will not accept it.
 */
@Suppress("ktlint:standard:filename", "ktlint:standard:class-naming")
internal val ToolsAdvancedProfileLabel: @Composable () -> Unit = {
    Text("Advanced")
}
