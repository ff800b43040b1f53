package net.obralio.commander.ui.screens

/** Data a reply or forward starts from. */
internal data class ReplyContext(
    val folder: String, val uid: Long, val toAddress: String, val cc: String,
    val subject: String, val quoted: String,
    /** Original message's Message-ID and References, if known. */
    val messageId: String?, val references: String?,
)
