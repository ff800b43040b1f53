package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A dialog's "Close" button label.
 */
internal val CloseTextButton: @Composable RowScope.() -> Unit = {
    Text("Close")
}
