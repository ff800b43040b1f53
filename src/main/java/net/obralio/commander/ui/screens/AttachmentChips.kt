/*
 * Shows each attachment in the caller's list as a chip inside a flow row, and removes an
 * attachment by writing a shorter list back into that shared state.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.obralio.commander.mail.Mailbox

/** One chip per attachment; clicking a chip removes that attachment. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.AttachmentChips(
	attachments: MutableState<List<Mailbox.Attachment>>,
) {
	for (attachment in attachments.value) {
		// A click removes the first element equal to this attachment. The size label uses integer
		// division, so 1500 bytes shows as 1 KB and anything under 1024 bytes shows as 0 KB.
		AssistChip(
			onClick = { attachments.value = attachments.value - attachment },
			label = { Text("${attachment.name} (${attachment.sizeBytes / 1024} KB)") },
			trailingIcon = { Icon(Icons.Default.Close, contentDescription = "Remove") },
		)
	}
}
