/*
 * Fetches one full message from the mailbox on the IO dispatcher and returns its possibly null
 * result.
 */
package net.obralio.commander.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.obralio.commander.mail.Mailbox

suspend fun loadMessageView(mailbox: Mailbox, folder: String, uid: Long): Mailbox.FullMessage? =
    withContext(Dispatchers.IO) { mailbox.loadMessage(folder, uid) }
