package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The suppressions allow the PascalCase val name that matches this file's name.
 */
@Suppress("ktlint:standard:filename", "ktlint:standard:class-naming")
internal val ToolsScreenLambda7: @Composable RowScope.() -> Unit = {
    Text("install")
}
