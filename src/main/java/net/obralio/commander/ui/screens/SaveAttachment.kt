/*
 * Fetches attachment bytes on the IO dispatcher, then writes them to a content URI.
 */
package net.obralio.commander.ui.screens

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.obralio.commander.mail.Mailbox

/** Downloads one attachment and writes it to [dest]; write failures are ignored. */
suspend fun saveAttachment(
    mailbox: Mailbox,
    folder: String,
    uid: Long,
    pending: Mailbox.AttachmentMeta,
    ctx: Context,
    dest: Uri,
) {
    // A null download returns early, leaving the destination unopened.
    val bytes = withContext(Dispatchers.IO) { mailbox.downloadAttachment(folder, uid, pending.partIndex) } ?: return
    // A null output stream also skips the write silently.
    withContext(Dispatchers.IO) { runCatching { ctx.contentResolver.openOutputStream(dest)?.use { it.write(bytes) } } }
}
