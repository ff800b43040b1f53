/*
 * Holds a composable lambda that renders the fixed heading text for writing an image.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UsbWriterWriteImageHeading {
    val content: @Composable () -> Unit = {
        Text("Write image")
    }
}
