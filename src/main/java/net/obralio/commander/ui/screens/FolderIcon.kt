/*
 * Draws the icon that folderIconFor picks for the folder's name, with no content description.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import net.obralio.commander.mail.Mailbox

@Composable
internal fun FolderIcon(folder: Mailbox.FolderInfo) {
    Icon(folderIconFor(folder.name), contentDescription = null)
}
