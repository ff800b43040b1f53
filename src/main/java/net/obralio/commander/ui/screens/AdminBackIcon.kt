/*
 * Draws the auto-mirrored Material back arrow with the content description "Back".
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object AdminBackIcon {
    @Composable
    operator fun invoke() {
        // The auto-mirrored variant points the other way in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
    }
}
