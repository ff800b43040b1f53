/*
 * Holds a composable lambda that renders fixed text asking for the account username or email.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UsbWriterAccountUsernameLabel {
    val content: @Composable () -> Unit = {
        Text("Your FreezeOS username or email")
    }
}
