/*
 * Holds a RowScope composable lambda that renders a fixed cancel text for the format prompt.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UsbWriterFormatCancelLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
