/*
 * The Mail screen's views reach the Mailbox through these helpers. Every network read goes through
 * withMailbox, which runs it on the IO dispatcher and, if it throws, asks rotateCreds for a new
 * Mailbox and tries exactly once more. Both refresh functions follow the same order: set the
 * loading flag, clear the error, write either the result or the failure text into the caller's
 * MutableState, then clear the flag. Message selection lives in a SnapshotStateMap keyed by uid,
 * where only true counts as selected. A list refresh drops uids that are no longer listed, so the
 * selection count stays in step with what is shown.
 */
package net.obralio.commander.ui.screens

import android.text.Html
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Drafts
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Report
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import javax.mail.internet.InternetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.obralio.commander.mail.Mailbox

// Helpers the Mail screen's parts call: folder icons, list refreshes, rows, the top bar's pieces and
// the reply context.

internal fun folderIconFor(name: String): ImageVector = when (name.lowercase()) {
    "inbox" -> Icons.Default.Inbox
    "drafts" -> Icons.Default.Drafts
    "sent" -> Icons.AutoMirrored.Filled.Send
    "junk", "spam" -> Icons.Default.Report
    "trash" -> Icons.Default.Delete
    "archive" -> Icons.Default.Archive
    else -> Icons.Default.Folder
}

/** Runs [load] on the IO dispatcher against [mailbox]; a failure is retried once on the mailbox [rotateCreds] gives. */
private suspend fun <T> withMailbox(mailbox: Mailbox, rotateCreds: suspend () -> Mailbox, load: (Mailbox) -> T): T =
    try { withContext(Dispatchers.IO) { load(mailbox) } } catch (e: Exception) {
        // The first exception is discarded. A failure of rotateCreds, or of the second attempt on
        // the fresh mailbox, propagates to the caller.
        val fresh = rotateCreds()
        withContext(Dispatchers.IO) { load(fresh) }
    }

/**
 * Here "" means no error, while messageListRefresh uses null for the same purpose, so each view
 * checks its own convention.
 */
internal suspend fun refreshFolders(
    rotateCreds: suspend () -> Mailbox,
    loading: MutableState<Boolean>,
    err: MutableState<String>,
    mailbox: Mailbox,
    folders: MutableState<List<Mailbox.FolderInfo>>,
) {
    setBusy(loading, true)
    err.value = ""
    // runCatching turns a failure of both attempts into text; when the exception carries no
    // message, its toString is shown instead.
    runCatching { withMailbox(mailbox, rotateCreds) { it.listFolders() } }
        .onSuccess { folders.value = it }.onFailure { err.value = it.message ?: it.toString() }
    // Loading is cleared on both paths because runCatching does not rethrow.
    setBusy(loading, false)
}

/** Lists the folder's newest pageSize messages, or searches it while a query is set; drops selected uids no longer shown. */
internal suspend fun messageListRefresh(
    selected: SnapshotStateMap<Long, Boolean>,
    mailbox: Mailbox,
    rotateCreds: suspend () -> Mailbox,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    query: MutableState<String>,
    pageSize: MutableState<Int>,
    folder: String,
    msgs: MutableState<List<Mailbox.MessageSummary>>,
) {
    setBusy(loading, true)
    err.value = null
    // The query is read once, so the choice between listing and searching is made on a single
    // value even if typing continues during the call.
    val q = query.value
    runCatching {
        // A blank query, whether empty or only spaces, lists the newest pageSize messages. Any
        // other text searches the folder, and pageSize plays no part in a search.
        withMailbox(mailbox, rotateCreds) { if (q.isBlank()) it.listMessages(folder, pageSize.value) else it.searchMessages(folder, q) }
    }.onSuccess { list ->
        msgs.value = list
        // The selection is pruned to the uids in the new list. For example, if 5 and 9 are
        // selected and the list now holds 9 and 12, only 9 stays selected.
        selected.keys.retainAll(list.map { it.uid }.toSet())
    }.onFailure { err.value = it.message ?: it.toString() }
    setBusy(loading, false)
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageRow(
    m: Mailbox.MessageSummary,
    isSelected: Boolean,
    selectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Unread messages get a bold subject, while sender and snippet are cut to one line with an
    // ellipsis. The trailing icon appears only when the message has an attachment, and a selected
    // row takes the secondaryContainer colour.
    ListItem(
        overlineContent = { Text(m.from, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        headlineContent = { Text(m.subject, fontWeight = if (m.unread) FontWeight.Bold else FontWeight.Normal) },
        supportingContent = { Text(m.snippet, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        trailingContent = if (m.hasAttachment) ({ AttachIcon() }) else null,
        colors = if (isSelected) ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
        else ListItemDefaults.colors(),
        modifier = Modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick),
    )
}

/**
 * This overload reads the row's selection from the map, where a missing key counts as unselected.
 * It builds the tap and long-press handlers with MessageListItemClick and
 * MessageListItemLongClick.
 */
@Composable
internal fun MessageRow(m: Mailbox.MessageSummary, selected: SnapshotStateMap<Long, Boolean>, selectionMode: Boolean, onOpen: (Long) -> Unit) =
    MessageRow(m, selected[m.uid] == true, selectionMode, MessageListItemClick(selectionMode, m, onOpen, selected), MessageListItemLongClick(m, selected))

/**
 * A selected uid is removed rather than set to false, and an absent or false uid becomes true, so
 * repeated toggles never pile up false entries.
 */
internal fun SnapshotStateMap<Long, Boolean>.toggle(uid: Long) {
    if (this[uid] == true) remove(uid) else this[uid] = true
}

internal fun clearMessageListSelection(selected: SnapshotStateMap<Long, Boolean>) = selected.clear()

internal fun messageListClearSelectionIcon(): @Composable () -> Unit = ClearIcon

/**
 * These readers unwrap the states. Called during composition, reading value subscribes that
 * composition to later changes.
 */
internal fun messageListError(state: MutableState<String?>): String? = state.value
internal fun messageListLoading(state: MutableState<Boolean>): Boolean = state.value
internal fun messageListMessages(state: MutableState<List<Mailbox.MessageSummary>>): List<Mailbox.MessageSummary> = state.value
internal fun messageListQuery(state: MutableState<String>): String = state.value
internal fun messageViewMessage(state: MutableState<Mailbox.FullMessage?>): Mailbox.FullMessage? = state.value

@Composable
internal fun MessageListSelectionTitle(selectedUids: Set<Long>) = messageListSelectedCount(selectedUids)

@Composable
internal fun MessageListSelectionNavigation(selected: SnapshotStateMap<Long, Boolean>) = messageListClearSelectionButton(selected)

/**
 * The uids passed to both actions are the set captured when the bar was composed. Each action also
 * receives every list state that messageListRefresh takes.
 */
@Composable
internal fun RowScope.MessageListSelectionActions(
    scope: CoroutineScope, selectedUids: Set<Long>, mailbox: Mailbox, folder: String, selected: SnapshotStateMap<Long, Boolean>,
    rotateCreds: suspend () -> Mailbox, loading: MutableState<Boolean>, err: MutableState<String?>, query: MutableState<String>,
    pageSize: MutableState<Int>, msgs: MutableState<List<Mailbox.MessageSummary>>,
) {
    IconButton(onClick = { scope.launch { messageListMarkSeen(selectedUids, mailbox, folder, selected, rotateCreds, loading, err, query, pageSize, msgs) } }) { MarkReadIcon() }
    IconButton(onClick = { scope.launch { messageListMarkFlagged(selectedUids, mailbox, folder, selected, rotateCreds, loading, err, query, pageSize, msgs) } }) { StarIcon() }
}

/**
 * Each keystroke writes to query, which restarts MessageList's load effect; that effect's delay is
 * what makes a search wait for a pause.
 */
@Composable
internal fun MessageListSearchTitle(query: MutableState<String>) =
    TextField(query.value, { query.value = it }, placeholder = { SearchText() }, singleLine = true)

/**
 * Leaving search clears query, and that change makes the effect reload the plain listing.
 */
@Composable
internal fun MessageListSearchNavigation(searching: MutableState<Boolean>, query: MutableState<String>) =
    IconButton(onClick = { searching.value = false; query.value = "" }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }

@Composable
internal fun MessageListTitle(folder: String) = Text(folder)

/**
 * What a reply, reply all or forward of [m] starts from: the recipients (reply all leaves out [self]),
 * "Re: " or "Fwd: " before the subject, and the original quoted below the new text.
 */
internal fun replyContextOf(m: Mailbox.FullMessage, kind: ReplyKind, self: String): ReplyContext {
    // The quote uses the plain-text body when there is one. Otherwise it uses the HTML body
    // flattened to text by Html.fromHtml, and an empty string when neither exists.
    val text = m.bodyText ?: m.bodyHtml?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY).toString() } ?: ""
    val prefix = if (kind == ReplyKind.FORWARD) "Fwd: " else "Re: "
    // The prefix is never doubled: "Hello" becomes "Re: Hello", while "Re: Hello" and "RE: hello"
    // stay as they are, because the match on the trimmed "Re:" ignores case.
    val subject = if (m.subject.startsWith(prefix.trim(), ignoreCase = true)) m.subject else prefix + m.subject
    // A forward puts the original header lines above the untouched text. A reply prefixes every
    // line with "> ", so "a\nb" becomes "> a\n> b".
    val quoted = if (kind == ReplyKind.FORWARD) {
        "\n\n---------- Forwarded message ----------\nFrom: ${m.from}\nDate: ${m.date}\nSubject: ${m.subject}\nTo: ${m.to}\n\n$text"
    } else {
        "\n\nOn ${m.date}, ${m.from} wrote:\n" + text.lines().joinToString("\n") { "> $it" }
    }
    // Only reply all fills Cc. The non-blank To and Cc headers are joined and parsed as one
    // address list, and any address equal to self, ignoring case, is dropped. For example, To
    // "me@x, a@y" with self "ME@x" leaves "a@y". InternetAddress.parse throws on a list it cannot
    // parse.
    val cc = if (kind != ReplyKind.REPLY_ALL) "" else
        InternetAddress.parse(listOf(m.to, m.cc).filter { it.isNotBlank() }.joinToString(","))
            .filter { !it.address.equals(self, ignoreCase = true) }.joinToString(", ") { it.toString() }
    // A forward starts with empty To and Cc and null in the last two arguments. A reply addresses
    // m.from and passes messageId plus the old references followed by messageId, joined by a
    // space; that last value is null when both parts are absent.
    return if (kind == ReplyKind.FORWARD) ReplyContext(m.folder, m.uid, "", "", subject, quoted, null, null)
    else ReplyContext(m.folder, m.uid, m.from, cc, subject, quoted, m.messageId,
        listOfNotNull(m.references, m.messageId).joinToString(" ").ifBlank { null })
}
