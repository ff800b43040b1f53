/*
 * Shows a folder's name in semi-bold text, with no other formatting applied.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import net.obralio.commander.mail.Mailbox

@Composable
internal fun FolderNameLabel(folder: Mailbox.FolderInfo) {
    Text(folder.name, fontWeight = FontWeight.SemiBold)
}
