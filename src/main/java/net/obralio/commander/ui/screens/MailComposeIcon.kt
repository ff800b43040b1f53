/*
 * One shared object draws the edit icon for any slot that takes a no-argument composable lambda.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MailComposeIcon : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // "Compose" is the description that accessibility services read for this icon.
        Icon(Icons.Default.Edit, "Compose")
    }
}
