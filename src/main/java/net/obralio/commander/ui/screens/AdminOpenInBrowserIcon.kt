/*
 * Draws the Material open-in-browser icon, and screen readers announce it as "Full admin portal".
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object AdminOpenInBrowserIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.OpenInBrowser, "Full admin portal")
    }
}
