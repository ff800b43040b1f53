package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * This reads no state, so the text stays the same on every recomposition.
 */
@Suppress("ktlint:standard:filename", "ktlint:standard:class-naming")
internal val ToolsSearchLabel: @Composable RowScope.() -> Unit = {
    Text("Search")
}
