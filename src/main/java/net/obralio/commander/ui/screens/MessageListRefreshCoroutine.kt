/*
 * Wraps messageListRefresh as a suspend callable object that holds the mailbox, folder, credential
 * rotation and screen states, so a coroutine can start a refresh with no arguments.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import net.obralio.commander.mail.Mailbox

internal class MessageListRefreshCoroutine(
    private val selected: SnapshotStateMap<Long, Boolean>,
    private val mailbox: Mailbox,
    private val rotateCreds: suspend () -> Mailbox,
    private val loadingState: MutableState<Boolean>,
    private val errState: MutableState<String?>,
    private val queryState: MutableState<String>,
    private val pageSizeState: MutableState<Int>,
    private val folder: String,
    private val msgsState: MutableState<List<Mailbox.MessageSummary>>,
) {
    suspend operator fun invoke() {
        // The argument order matches the refresh button in MessageListAppBar, so both paths reload
        // with the same states.
        messageListRefresh(selected, mailbox, rotateCreds, loadingState, errState, queryState, pageSizeState, folder, msgsState)
    }
}
