package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shows how many messages are selected, for example "3 selected".
 */
@Composable
internal fun messageListSelectedCount(selectedUids: Set<Long>) {
    Text("${selectedUids.size} selected")
}
