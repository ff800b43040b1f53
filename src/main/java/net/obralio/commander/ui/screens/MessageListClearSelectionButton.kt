/*
 * Draws an icon button that empties the shared selection map when it is clicked.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

@Composable
internal fun messageListClearSelectionButton(selected: SnapshotStateMap<Long, Boolean>) {
    // Remembered without keys, so the click handler keeps the map given on first composition.
    val onClick = remember {
        { clearMessageListSelection(selected) }
    }
    IconButton(onClick = onClick, content = messageListClearSelectionIcon())
}
