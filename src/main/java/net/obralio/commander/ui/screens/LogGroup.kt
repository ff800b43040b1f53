package net.obralio.commander.ui.screens

/** A run of journal entries sharing the same unit + message, for duplicate-collapsing. */
internal data class LogGroup(
    val unit: String,
    val message: String,
    val count: Int,
    val firstSeen: String,
    val lastSeen: String,
)
