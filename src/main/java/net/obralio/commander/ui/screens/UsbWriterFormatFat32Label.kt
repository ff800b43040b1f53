/*
 * Holds a RowScope composable lambda that renders fixed text offering to format the stick as
 * FAT32.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UsbWriterFormatFat32Label {
    val content: @Composable RowScope.() -> Unit = {
        Text("Format as FAT32")
    }
}
