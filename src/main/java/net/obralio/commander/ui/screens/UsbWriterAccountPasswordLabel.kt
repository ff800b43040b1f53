/*
 * Holds a composable lambda that renders fixed text asking for the account password.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UsbWriterAccountPasswordLabel {
    val content: @Composable () -> Unit = {
        Text("Your FreezeOS password")
    }
}
