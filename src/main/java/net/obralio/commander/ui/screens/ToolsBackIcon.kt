package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Suppress("UNUSED")
internal object ToolsBackIcon {
    @Composable
    operator fun invoke() {
        // The auto-mirrored arrow flips in right-to-left layouts and has no description.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
    }
}
