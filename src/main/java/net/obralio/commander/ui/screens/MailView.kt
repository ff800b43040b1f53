package net.obralio.commander.ui.screens

/** Internal navigation state for the Mail screen (folders → messages → reader/compose). */
internal sealed interface MailView {
    data object Folders : MailView
    data class Messages(val folder: String) : MailView
    /**
     * A message is addressed by both folder and uid, so View keeps both.
     */
    data class View(val folder: String, val uid: Long) : MailView
    data class Compose(val reply: ReplyContext?) : MailView
}
