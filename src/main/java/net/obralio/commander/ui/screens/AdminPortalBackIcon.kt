/*
 * Draws the auto-mirrored back arrow described as "Back", identical in output to AdminBackIcon.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object AdminPortalBackIcon {
    @Composable
    operator fun invoke() {
        // The auto-mirrored variant flips direction in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }
}
