/*
 * Stores a composable lambda that shows the fixed text "Reply all".
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ReplyAllLabel: @Composable () -> Unit = {
    Text("Reply all")
}
