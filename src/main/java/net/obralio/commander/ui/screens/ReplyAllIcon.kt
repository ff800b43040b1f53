/*
 * Stores a composable lambda that draws the Material Reply All icon with no content description.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReplyAll
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val ReplyAllIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ReplyAll, null)
}
