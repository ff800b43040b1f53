/*
 * Label text for an optional note field, given as a composable with no receiver.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val NoteOptionalText: @Composable () -> Unit = {
    Text("Note (optional)")
}
