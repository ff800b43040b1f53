/*
 * Draws a back arrow icon that mirrors itself in right-to-left layouts.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun EnrollBackIcon() {
    // A null description makes screen readers treat the icon as decorative.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}
