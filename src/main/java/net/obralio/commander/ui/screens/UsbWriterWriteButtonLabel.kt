/*
 * Draws the contents of the write button: the same icon, gap and text style as the copy and
 * install labels, differing only in its text, laid out within the caller's row.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object UsbWriterWriteButtonLabel {
    @Composable
    operator fun invoke(
        buttonScope: RowScope,
    ) {
        Icon(Icons.Default.Usb, null)
        // The Spacer sets only a width, which separates icon and text along the row; its height
        // stays at zero.
        Spacer(Modifier.width(10.dp))
        Text("WRITE TO USB", style = MaterialTheme.typography.labelLarge)
    }
}
