/*
 * Holds a composable lambda that renders the fixed label text for the network name.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UsbWriterWifiSsidLabel {
    val content: @Composable () -> Unit = {
        Text("Network name (SSID)")
    }
}
