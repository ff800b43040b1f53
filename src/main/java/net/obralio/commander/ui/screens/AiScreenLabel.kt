package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shows a mode's label as plain text. */
@Composable
fun AiScreenLabel(label: String) {
    // The label is shown unchanged, with no formatting or style.
    Text(label)
}
