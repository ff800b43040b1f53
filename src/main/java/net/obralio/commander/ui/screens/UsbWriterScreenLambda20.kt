package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Dialog title text; a stateless lambda, so one instance is reused.
 */
internal object UsbWriterScreenLambda20 {
    val `lambda-20`: @Composable () -> Unit = {
        Text("Format USB stick?")
    }
}
