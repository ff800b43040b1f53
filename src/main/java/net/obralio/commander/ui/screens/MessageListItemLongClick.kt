/*
 * Handles a long press on a message row by toggling its uid in the selected map, whether or not
 * selection mode is on.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import net.obralio.commander.mail.Mailbox

internal class MessageListItemLongClick(
    private val m: Mailbox.MessageSummary,
    private val selected: SnapshotStateMap<Long, Boolean>,
) : () -> Unit {
    override fun invoke() {
        selected.toggle(m.uid)
    }
}
