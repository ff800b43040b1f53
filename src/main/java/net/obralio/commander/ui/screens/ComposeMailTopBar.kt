/*
 * Builds the compose screen's top bar with three actions: Cancel defers to the caller, Attach
 * opens the system file picker, and Send sends the message through the mailbox off the main
 * thread. The caller owns every field as a MutableState; the bar reads them when Send is clicked
 * and writes back only the sending and err states. The sending flag blocks a second send while one
 * is still running. After a successful send, a new message also clears the saved draft before
 * onDone runs.
 */
package net.obralio.commander.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.obralio.commander.data.Settings
import net.obralio.commander.mail.Mailbox

/** Top app bar with Cancel, Attach, and Send (enabled only while not sending and with To and Subject filled). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ComposeMailTopBar(
	reply: ReplyContext?,
	onCancel: () -> Unit,
	pickFiles: ManagedActivityResultLauncher<String, List<Uri>>,
	sending: MutableState<Boolean>,
	to: MutableState<String>,
	subject: MutableState<String>,
	scope: CoroutineScope,
	err: MutableState<String?>,
	settings: Settings,
	onDone: () -> Unit,
	mailbox: Mailbox,
	body: MutableState<String>,
	cc: MutableState<String>,
	attachments: MutableState<List<Mailbox.Attachment>>,
) {
	TopAppBar(
		navigationIcon = {
			IconButton(onClick = onCancel) {
				Icon(Icons.Default.Close, contentDescription = "Cancel")
			}
		},
		actions = {
			IconButton(onClick = { pickFiles.launch("*/*") }) {
				Icon(Icons.Default.AttachFile, contentDescription = "Attach")
			}
			val canSend = !sending.value && to.value.isNotBlank() && subject.value.isNotBlank()
			IconButton(
				enabled = canSend,
				onClick = {
					sending.value = true
					err.value = null
					scope.launch {
						// mailbox.send does blocking I/O, so it runs on the IO dispatcher.
						val sendError = withContext(Dispatchers.IO) {
							// The recipients and subject are trimmed but the body is sent exactly
							// as typed. For a new message, both threading values are null.
							mailbox.send(
								to = to.value.trim(),
								subject = subject.value.trim(),
								body = body.value,
								cc = cc.value.trim(),
								inReplyTo = reply?.messageId,
								references = reply?.references,
								attachments = attachments.value,
							)
						}
						// This resets on both success and failure, so Send becomes enabled again
						// after an error. It runs after withContext returns, back on the scope's
						// own dispatcher.
						sending.value = false
						// A non-null result from send means the send failed, so the screen stays
						// open and shows the error.
						if (sendError != null) err.value = "Send failed: $sendError"
						else {
							// Replies leave the stored draft alone.
							if (reply == null) settings.setEmailDraft(null)
							onDone()
						}
					}
				},
			) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send") }
		},
		title = { Text(if (reply != null) "Reply" else "New message") },
	)
}
