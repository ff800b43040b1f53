package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:filename", "ktlint:standard:class-naming")
internal val ToolsInstallLabel: @Composable RowScope.() -> Unit = {
    Text("install")
}
