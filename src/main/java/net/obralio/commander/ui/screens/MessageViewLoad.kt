package net.obralio.commander.ui.screens

import net.obralio.commander.mail.Mailbox

/**
 * Delegates to mailbox.loadMessage and passes a null result through unchanged.
 */
suspend fun loadMessageView(mailbox: Mailbox, folder: String, uid: Long): Mailbox.FullMessage? =
    mailbox.loadMessage(folder, uid)
