/*
 * Enum of the three kinds a reply can take: reply, reply-all, forward.
 */
package net.obralio.commander.ui.screens

internal enum class ReplyKind { REPLY, REPLY_ALL, FORWARD }
