/*
 * Shows a folder's unread and total message counts on one text line, separated by a middle dot.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.obralio.commander.mail.Mailbox

@Composable
internal fun FolderCountsLabel(folder: Mailbox.FolderInfo) {
    Text("${folder.unread} unread \u00b7 ${folder.total} total")
}
