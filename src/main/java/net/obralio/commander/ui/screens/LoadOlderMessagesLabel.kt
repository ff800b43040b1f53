/*
 * Shows "Load older messages"; as a RowScope extension, it can only be called where a row scope is
 * available.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val LoadOlderMessagesLabel: @Composable RowScope.() -> Unit = {
    Text("Load older messages")
}
