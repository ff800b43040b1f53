/*
 * Stores a composable lambda that shows the fixed text "Mark unread".
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val MarkUnreadLabel: @Composable () -> Unit = {
    Text("Mark unread")
}
