package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Like ToolsScreenLambda31, this label says empty input means all, so keep the two consistent.
 */
@Suppress("ktlint:standard:filename", "ktlint:standard:class-naming")
internal val ToolsScreenLambda33: @Composable () -> Unit = {
    Text("unit (empty = all)")
}
