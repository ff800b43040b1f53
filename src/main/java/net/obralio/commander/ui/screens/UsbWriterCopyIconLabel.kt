/*
 * Holds a RowScope composable lambda that draws a copy icon followed by a fixed "Copy" text, so it
 * can fill a row slot such as a button's content.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object UsbWriterCopyIconLabel {
    /**
     * The icon has a null content description, so accessibility services announce only the text.
     * The 6 dp spacer keeps the 16 dp icon apart from the label.
     */
    val content: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text("Copy")
    }
}
