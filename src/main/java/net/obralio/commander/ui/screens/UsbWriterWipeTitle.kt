/*
 * Holds a composable lambda that renders the fixed title asking whether to wipe a drive.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UsbWriterWipeTitle {
    val content: @Composable () -> Unit = {
        Text("Wipe drive?")
    }
}
