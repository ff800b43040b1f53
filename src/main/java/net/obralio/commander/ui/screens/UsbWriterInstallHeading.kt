/*
 * Holds a composable lambda that renders the fixed heading for installing to USB.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UsbWriterInstallHeading {
    val content: @Composable () -> Unit = {
        Text("Install FreezeOS to USB")
    }
}
