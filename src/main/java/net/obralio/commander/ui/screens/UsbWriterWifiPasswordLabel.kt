/*
 * Holds a composable lambda that renders the fixed label text for a WiFi password.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UsbWriterWifiPasswordLabel {
    val content: @Composable () -> Unit = {
        Text("WiFi password")
    }
}
