package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:filename", "ktlint:standard:class-naming")
internal val ToolsSearchPlaceholder: @Composable () -> Unit = {
    Text("apt-cache search")
}
