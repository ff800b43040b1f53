package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Report
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import javax.mail.Flags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.obralio.commander.mail.Mailbox

@Composable
internal fun ColumnScope.MessageMenuItems(
    current: Mailbox.FullMessage,
    onReplyAll: (Mailbox.FullMessage) -> Unit,
    onForward: (Mailbox.FullMessage) -> Unit,
    mailbox: Mailbox,
    folder: String,
    uid: Long,
    onBack: () -> Unit,
    showImages: MutableState<Boolean>,
    showMore: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    // Each item closes the menu first, so it is dismissed even when the launched work is slow or
    // fails.
    DropdownMenuItem(
        text = { Text("Reply all") },
        onClick = {
            showMore.value = false
            onReplyAll(current)
        },
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.Reply, contentDescription = null) },
    )
    DropdownMenuItem(
        text = { Text("Forward") },
        onClick = {
            showMore.value = false
            onForward(current)
        },
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.Forward, contentDescription = null) },
    )
    DropdownMenuItem(
        text = { Text("Mark unread") },
        onClick = {
            showMore.value = false
            scope.launch(Dispatchers.IO) {
                // Returns to the list even if setFlag fails, unlike Archive and spam, which leave
                // only after a successful move.
                mailbox.setFlag(folder, uid, Flags.Flag.SEEN, false)
                onBack()
            }
        },
        leadingIcon = { Icon(Icons.Outlined.Circle, contentDescription = null) },
    )
    DropdownMenuItem(
        text = { Text("Archive") },
        onClick = {
            showMore.value = false
            scope.launch(Dispatchers.IO) {
                // The target folder name is passed literally; a failed move keeps this screen
                // open.
                if (mailbox.moveMessage(folder, uid, "Archive")) onBack()
            }
        },
        leadingIcon = { Icon(Icons.Outlined.Archive, contentDescription = null) },
    )
    DropdownMenuItem(
        text = { Text("Mark as spam") },
        onClick = {
            showMore.value = false
            scope.launch(Dispatchers.IO) {
                if (mailbox.moveMessage(folder, uid, "Junk")) onBack()
            }
        },
        leadingIcon = { Icon(Icons.Outlined.Report, contentDescription = null) },
    )
    // Offered only for HTML bodies while images are hidden; nothing here sets showImages back to
    // false, so once used it stays gone.
    if (current.bodyHtml != null && !showImages.value) {
        DropdownMenuItem(
            text = { Text("Load images") },
            onClick = {
                showMore.value = false
                showImages.value = true
            },
            leadingIcon = { Icon(Icons.Default.Image, contentDescription = null) },
        )
    }
}
