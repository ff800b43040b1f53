/*
 * Holds a RowScope composable lambda that renders fixed text offering to wipe or erase a drive.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UsbWriterWipeDriveLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text("Wipe / erase drive…")
    }
}
