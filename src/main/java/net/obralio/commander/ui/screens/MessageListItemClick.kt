/*
 * Handles a tap on a message row: in selection mode it flips that message's uid in the selected
 * map, and otherwise it opens the message by uid.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import net.obralio.commander.mail.Mailbox

internal class MessageListItemClick(
    private val selectionMode: Boolean,
    private val m: Mailbox.MessageSummary,
    private val onOpen: (Long) -> Unit,
    private val selected: SnapshotStateMap<Long, Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (selectionMode) {
            selected.toggle(m.uid)
        } else {
            onOpen(m.uid)
        }
    }
}
