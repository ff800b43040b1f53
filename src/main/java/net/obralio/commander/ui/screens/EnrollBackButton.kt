/*
 * Shows a back-arrow icon button that pops one entry off the NavController's back stack. The
 * auto-mirrored icon flips in right-to-left layouts.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal class EnrollBackButton(val nav: NavController) {
    @Composable
    fun invoke() {
        IconButton(onClick = { nav.popBackStack() }) {
            // The contentDescription gives screen readers a spoken label for the icon.
            Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "Back")
        }
    }
}
