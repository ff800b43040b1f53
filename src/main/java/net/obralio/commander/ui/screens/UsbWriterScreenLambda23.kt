package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Heading text with no parameters, so sharing one instance is harmless.
 */
internal object UsbWriterScreenLambda23 {
    val `lambda-23`: @Composable () -> Unit = {
        Text("Installer USB")
    }
}
