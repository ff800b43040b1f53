/*
 * Holds a composable lambda that renders the fixed heading text for copying files.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UsbWriterCopyFilesHeading {
    val content: @Composable () -> Unit = {
        Text("Copy files")
    }
}
