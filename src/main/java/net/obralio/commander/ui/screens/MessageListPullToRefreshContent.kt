/*
 * Lays out the body of a pull-to-refresh box as a column: an optional error text above exactly one
 * of a centered spinner, a centered empty-state text or a lazy list of rows. The class is itself a
 * composable function over BoxScope, so an instance can be passed directly as the box content. The
 * shared mutable states and callbacks are held as constructor fields and read again on each
 * recomposition. The list may end with a load-more item that is handed the page-size state.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.obralio.commander.mail.Mailbox

/**
 * Content of the message list's pull-to-refresh box: error line, loading
 * indicator, empty-state text or the list of messages.
 */
internal class MessageListPullToRefreshContent(
    private val selectionMode: Boolean,
    private val onOpen: (uid: Long) -> Unit,
    private val errorState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
    private val messagesState: MutableState<List<Mailbox.MessageSummary>>,
    private val folder: String,
    private val queryState: MutableState<String>,
    private val selected: SnapshotStateMap<Long, Boolean>,
    private val pageSizeState: MutableState<Int>,
) : @Composable (BoxScope) -> Unit {
    /**
     * The BoxScope argument is not used; all layout goes through the Column.
     */
    @Composable
    override fun invoke(pullToRefreshBox: BoxScope) {
        Column(Modifier.fillMaxSize()) {
            // The error text sits above whichever branch follows, so an error can show together
            // with a list of messages.
            messageListError(errorState)?.let {
                Text(it, Modifier.padding(16.dp), MaterialTheme.colorScheme.error)
            }
            // The spinner is shown only while the list is still empty, so a reload over existing
            // messages keeps them on screen.
            if (messageListLoading(loadingState) && messageListMessages(messagesState).isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (messageListMessages(messagesState).isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // A query of "abc" picks the match text, while an empty or whitespace-only
                    // query falls back to naming the folder.
                    val q = messageListQuery(queryState)
                    Text(
                        if (q.isNotBlank()) "No messages match \"$q\"." else "No messages in $folder.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                // The states are read inside the block, so the list follows their changes.
                val content: LazyListScope.() -> Unit = remember(selectionMode, onOpen) {
                    {
                        // Keys join folder and uid, so the same uid in two folders gives two
                        // distinct keys.
                        items(messageListMessages(messagesState), key = { "${it.folder}-${it.uid}" }) { message ->
                            MessageRow(message, selected, selectionMode, onOpen)
                        }
                        // Offer more only for an unfiltered list that filled the current page.
                        if (messageListQuery(queryState).isBlank() &&
                            messageListMessages(messagesState).size >= pageSizeState.value &&
                            pageSizeState.value < 1000
                        ) {
                            // With a page size of 50, a blank query and 50 or more messages, the
                            // item is added; 49 messages, or a page size of 1000 or more, leaves
                            // it out.
                            item(content = LoadMoreItem(pageSizeState))
                        }
                    }
                }
                // The lambda is rebuilt only when selectionMode or onOpen changes.
                LazyColumn(content = content)
            }
        }
    }
}
