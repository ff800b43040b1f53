/*
 * Draws the Music screen's download icon as one shared composable value, which screen readers
 * announce as "Download".
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val MusicScreenDownloadIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.Download, contentDescription = "Download")
}
