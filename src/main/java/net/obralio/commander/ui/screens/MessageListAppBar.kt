/*
 * Renders the message list's top bar in one of three modes: selection mode wins over search, and
 * normal mode is the fallback. The state holders are the caller's own objects, passed by
 * reference, so the buttons here change screen state directly. The search button sets
 * searchingState, and refresh launches messageListRefresh in the caller's scope with the same
 * states. Selection actions receive the mailbox, folder and list states, so they can act on the
 * selected uids and reload the list.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.obralio.commander.mail.Mailbox

/** Top app bar (selection / search / normal modes). */
internal class MessageListAppBar(
    private val selectionMode: Boolean,
    private val selectedUids: Set<Long>,
    private val selected: SnapshotStateMap<Long, Boolean>,
    private val scope: CoroutineScope,
    private val mailbox: Mailbox,
    private val folder: String,
    private val rotateCreds: suspend () -> Mailbox,
    private val loadingState: MutableState<Boolean>,
    private val errState: MutableState<String?>,
    private val queryState: MutableState<String>,
    private val pageSizeState: MutableState<Int>,
    private val msgsState: MutableState<List<Mailbox.MessageSummary>>,
    private val searchingState: MutableState<Boolean>,
    private val onBack: () -> Unit,
    private val onFolders: () -> Unit,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // selectionMode is fixed for each instance, while searchingState.value is read during
        // composition. Entering search therefore recomposes into the search branch, but changing
        // selection mode needs a new instance.
        if (selectionMode) {
            // The title gets only the uid set, the navigation icon gets the mutable selected map,
            // and the actions get the full set of list states.
            TopAppBar(
                title = { MessageListSelectionTitle(selectedUids) },
                navigationIcon = { MessageListSelectionNavigation(selected) },
                actions = { MessageListSelectionActions(scope, selectedUids, mailbox, folder, selected, rotateCreds, loadingState, errState, queryState, pageSizeState, msgsState) },
            )
        } else if (searchingState.value) {
            // Search mode has no actions slot, so leaving search depends on
            // MessageListSearchNavigation, which receives both searchingState and queryState.
            TopAppBar(
                title = { MessageListSearchTitle(queryState) },
                navigationIcon = { MessageListSearchNavigation(searchingState, queryState) },
            )
        } else {
            // The search button only sets searchingState to true, and the next composition then
            // takes the search branch.
            TopAppBar(
                title = { MessageListTitle(folder) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } },
                actions = {
                    IconButton(onClick = { searchingState.value = true }) { Icon(Icons.Default.Search, "Search") }
                    IconButton(onClick = onFolders) { Icon(Icons.Default.Folder, "Folders") }
                    IconButton(onClick = { scope.launch { messageListRefresh(selected, mailbox, rotateCreds, loadingState, errState, queryState, pageSizeState, folder, msgsState) }}) {
                        // Refresh runs inside scope.launch, so its work outlives the click
                        // callback and is tied to the caller's scope. The arguments follow the
                        // same order as in MessageListRefreshCoroutine.
                        Icon(Icons.Default.Refresh, "Refresh")
                    }
                },
            )
        }
    }
}
