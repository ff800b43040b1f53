/*
 * Composable lambda that draws a back arrow, which flips direction in right-to-left layouts.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val PairWizardBackIcon = @Composable {
    // A null description makes screen readers skip this icon.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}
