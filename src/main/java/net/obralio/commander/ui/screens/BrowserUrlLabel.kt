/*
 * Holds fixed label text marking the URL as LAN only.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val BrowserUrlLabel: @Composable () -> Unit = {
    Text("URL (LAN only)")
}
