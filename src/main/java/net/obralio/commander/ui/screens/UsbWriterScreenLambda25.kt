package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets this fill a material3 button's content slot.
 */
internal object UsbWriterScreenLambda25 {
    val `lambda-25`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }
}
