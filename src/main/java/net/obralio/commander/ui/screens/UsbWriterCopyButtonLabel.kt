/*
 * Draws the contents of the copy button: a USB icon, a 10 dp gap, then upper-case text in the
 * theme's large label style, placed left to right by the enclosing row.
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

internal object UsbWriterCopyButtonLabel {
    @Composable
    operator fun invoke(
        buttonScope: RowScope,
    ) {
        // A null content description makes accessibility services skip the icon, so the text alone
        // names the button.
        Icon(Icons.Default.Usb, null)
        Spacer(Modifier.width(10.dp))
        Text("COPY TO USB", style = MaterialTheme.typography.labelLarge)
    }
}
