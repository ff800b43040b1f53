/*
 * Draws the Music screen's back arrow, mirrored in right-to-left layouts, with a null description
 * so screen readers skip it.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val MusicScreenBackIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}
