/*
 * Draws a back arrow icon that mirrors itself in right-to-left layouts.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun FilesBackIcon() {
    // A null description leaves the icon unannounced by screen readers.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}
