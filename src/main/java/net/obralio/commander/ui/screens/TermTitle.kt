package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The terminal screen's title. */
internal object TermTitle {
    @Composable
    operator fun invoke() {
        Text("Terminal")
    }
}
