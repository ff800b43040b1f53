/*
 * Marks the selected messages as read on the server, then resets the selection and reloads the
 * list with the current query and page size.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import javax.mail.Flags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.obralio.commander.mail.Mailbox

/**
 * Each uid gets its own setFlag call off the main thread; an exception there stops the function
 * before the selection is cleared.
 */
internal suspend fun messageListMarkSeen(selectedUids: Set<Long>, mailbox: Mailbox, folder: String, selected: SnapshotStateMap<Long, Boolean>, rotateCreds: suspend () -> Mailbox, loading: MutableState<Boolean>, err: MutableState<String?>, query: MutableState<String>, pageSize: MutableState<Int>, msgs: MutableState<List<Mailbox.MessageSummary>>) {
    // Marks \Seen on every selected uid, clears the selection and refetches
    // so the unread styling updates.
    withContext(Dispatchers.IO) { selectedUids.forEach { mailbox.setFlag(folder, it, Flags.Flag.SEEN, true) } }
    // Clearing comes before the refresh, so the reloaded list shows no selection.
    clearMessageListSelection(selected)
    messageListRefresh(selected, mailbox, rotateCreds, loading, err, query, pageSize, folder, msgs)
}
