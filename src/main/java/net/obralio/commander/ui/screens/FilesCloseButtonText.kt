/*
 * Shows the fixed text Close, callable only inside a RowScope such as button content.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.FilesCloseButtonText() {
    Text("Close")
}
