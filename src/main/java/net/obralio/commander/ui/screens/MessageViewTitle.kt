package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.obralio.commander.mail.Mailbox

/**
 * Title of the message view: the first 40 characters of the subject,
 * or "Message" while no subject is known.
 */
internal class MessageViewTitle(
    private val messageState: MutableState<Mailbox.FullMessage?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A longer subject is cut to its first 40 characters; a null message or subject shows
        // "Message".
        Text(messageViewMessage(messageState)?.subject?.take(40) ?: "Message")
    }
}
