/*
 * Label for an optional reply field, emitted by a composable with no receiver.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ReplyOptionalText: @Composable () -> Unit = {
    Text("Reply to the user (optional)")
}
