package net.obralio.commander.ui.screens

import net.obralio.commander.mail.Mailbox

/**
 * Like loadMessageView, but reads from the separate Mailbox given as freshBox.
 */
internal suspend fun loadFreshMessageView(
    freshBox: Mailbox,
    folder: String,
    uid: Long,
): Mailbox.FullMessage? = freshBox.loadMessage(folder, uid)
