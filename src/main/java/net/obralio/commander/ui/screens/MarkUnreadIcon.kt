/*
 * Stores a composable lambda that draws the Material unread-mail icon, with no content
 * description.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val MarkUnreadIcon: @Composable () -> Unit = {
    Icon(Icons.Default.MarkEmailUnread, null)
}
