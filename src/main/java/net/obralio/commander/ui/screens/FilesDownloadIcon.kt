/*
 * Draws the Material download icon, announced as Download by screen readers.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun FilesDownloadIcon() {
    // Icons.Default refers to the filled icon set.
    Icon(Icons.Default.Download, contentDescription = "Download")
}
