/*
 * Holds a composable lambda that renders the fixed title asking whether to format.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UsbWriterFormatTitle {
    val content: @Composable () -> Unit = {
        Text("Format USB stick?")
    }
}
