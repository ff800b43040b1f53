/*
 * Stores a composable lambda that draws the Material Reply icon, described as "Reply" for
 * accessibility.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val ReplyIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Reply, "Reply")
}
