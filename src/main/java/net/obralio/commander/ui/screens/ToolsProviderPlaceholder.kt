package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The label says empty input means all, so keep this text in step with that behaviour.
 */
@Suppress("ktlint:standard:filename", "ktlint:standard:class-naming")
internal val ToolsProviderPlaceholder: @Composable () -> Unit = {
    Text("provider (empty = all)")
}
