/*
 * One shared object draws the folder icon, labelled "Folders" for accessibility services.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MailFoldersIcon : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Same icon and description as pathIcon in FilesScreenComposables, yet defined separately,
        // so changing one leaves the other as it is.
        Icon(Icons.Default.Folder, "Folders")
    }
}
