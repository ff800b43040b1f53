/*
 * Holds a composable lambda that renders the fixed title text for the installer.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UsbWriterTitle {
    val content: @Composable () -> Unit = {
        Text("Installer USB")
    }
}
