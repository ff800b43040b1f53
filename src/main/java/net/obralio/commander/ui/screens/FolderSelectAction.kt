/*
 * Wraps a folder and a callback that takes a name into a no-argument action that passes the
 * folder's name to the callback.
 */
package net.obralio.commander.ui.screens

import net.obralio.commander.mail.Mailbox

internal class FolderSelectAction(
    private val onSelect: (String) -> Unit,
    private val folder: Mailbox.FolderInfo,
) : () -> Unit {
    override fun invoke() = onSelect(folder.name)
}
