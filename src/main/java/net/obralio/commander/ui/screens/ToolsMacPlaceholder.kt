package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * This is fixed text, and nothing here formats, checks or reads any input.
 */
@Suppress("ktlint:standard:filename", "ktlint:standard:class-naming")
internal val ToolsMacPlaceholder: @Composable () -> Unit = {
    Text("AA:BB:CC:DD:EE:FF")
}
