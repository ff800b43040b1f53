package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * File-private, so callers in other files of this package cannot reference it.
 */
private val CloseTextButton: @Composable RowScope.() -> Unit = {
    Text("Close")
}
