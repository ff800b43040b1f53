package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Internal visibility means only code in the same module can use this lambda.
 */
@Suppress("ktlint:standard:filename", "ktlint:standard:class-naming")
internal val ToolsFilterLabel: @Composable RowScope.() -> Unit = {
    Text("Filter")
}
