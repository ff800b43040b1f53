/*
 * Holds a composable lambda that draws the Material warning icon with no content description. The
 * icon is tinted with the error color of the current MaterialTheme, so it follows whichever color
 * scheme is active.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal object UsbWriterWipeWarningIcon {
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Warning,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error
        )
    }
}
