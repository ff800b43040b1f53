package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import javax.mail.Flags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.obralio.commander.mail.Mailbox

internal suspend fun toggleStarred(
    mailbox: Mailbox,
    folder: String,
    uid: Long,
    starred: MutableState<Boolean>,
) {
    // The local star flips only when setFlag reports success, so a failed update leaves the icon
    // unchanged.
    if (withContext(Dispatchers.IO) { mailbox.setFlag(folder, uid, Flags.Flag.FLAGGED, !starred.value) }) {
        starred.value = !starred.value
    }
}
