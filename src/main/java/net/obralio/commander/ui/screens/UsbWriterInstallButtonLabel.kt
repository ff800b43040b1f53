/*
 * Draws the contents of the install button as a USB icon, a fixed 10 dp horizontal gap and an
 * upper-case label in the theme's large label style, inside the caller's row.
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

internal object UsbWriterInstallButtonLabel {
    @Composable
    operator fun invoke(
        buttonScope: RowScope,
    ) {
        // The icon has no content description, so screen readers announce only the text that
        // follows it.
        Icon(Icons.Default.Usb, null)
        Spacer(Modifier.width(10.dp))
        Text("INSTALL FREEZEOS TO USB", style = MaterialTheme.typography.labelLarge)
    }
}
