/*
 * Fetches one full message from the given mailbox on the IO dispatcher, suspending the caller
 * until it returns.
 */
package net.obralio.commander.ui.screens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.obralio.commander.mail.Mailbox

internal suspend fun loadFreshMessageView(
    freshBox: Mailbox,
    folder: String,
    uid: Long,
): Mailbox.FullMessage? = withContext(Dispatchers.IO) { freshBox.loadMessage(folder, uid) }
