/*
 * Holds a RowScope composable lambda that renders a fixed OK text, usable as a button's content.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UsbWriterOkLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
}
