package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver makes it usable as a button's content slot.
 */
internal object UsbWriterRetryLabel {
    val content: @Composable RowScope.() -> Unit = {
        Text("Retry")
    }
}
