package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button content; the ellipsis is part of the literal label text.
 */
internal object UsbWriterScreenLambda6 {
    val `lambda-6`: @Composable RowScope.() -> Unit = {
        Text("Wipe / erase drive…")
    }
}
