package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Like ToolsProviderPlaceholder, this label says empty input means all, so keep the two consistent.
 */
@Suppress("ktlint:standard:filename", "ktlint:standard:class-naming")
internal val ToolsUnitPlaceholder: @Composable () -> Unit = {
    Text("unit (empty = all)")
}
