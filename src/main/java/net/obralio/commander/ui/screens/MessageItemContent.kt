package net.obralio.commander.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import net.obralio.commander.mail.Mailbox

// One message row of the list, followed by a divider.
fun MessageItemContent(
    items: List<Mailbox.MessageSummary>,
    selected: SnapshotStateMap<Long, Boolean>,
    selectionMode: Boolean,
    onOpen: (Long) -> Unit): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    MessageRow(
        item, selected[item.uid] == true, selectionMode,
        MessageListItemClick(selectionMode, item, onOpen, selected),
        MessageListItemLongClick(item, selected))
    HorizontalDivider()
}
