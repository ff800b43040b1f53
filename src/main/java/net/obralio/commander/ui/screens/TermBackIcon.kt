/*
 * Draws the auto-mirrored back arrow, called like a composable function through the object's
 * invoke operator.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Suppress("UNUSED")
internal object TermBackIcon {
    @Composable
    operator fun invoke() {
        // A null content description gives the icon no accessibility label.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
    }
}
