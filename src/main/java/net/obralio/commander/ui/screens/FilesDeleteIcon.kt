/*
 * Draws the Material delete icon, announced as Delete by screen readers.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun FilesDeleteIcon() {
    // Icons.Default refers to the same filled icon set as Icons.Filled.
    Icon(Icons.Default.Delete, contentDescription = "Delete")
}
