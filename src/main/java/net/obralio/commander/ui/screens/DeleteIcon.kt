/*
 * Draws the Material Delete icon as a stored lambda and as a function, both described as "Delete".
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val DeleteIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, "Delete")
}

@Composable
internal fun DeleteIcon() { Icon(Icons.Default.Delete, "Delete") }
