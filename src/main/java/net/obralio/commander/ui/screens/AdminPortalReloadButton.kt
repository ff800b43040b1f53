/*
 * Reload button for the admin portal that acts on the WebView held in shared mutable state.
 */
package net.obralio.commander.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AdminPortalReloadButton(private val web: MutableState<WebView?>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // If adminPortalWebView yields null, the safe call skips reload and the tap does nothing.
        IconButton(onClick = { adminPortalWebView(web)?.reload() }, content = { AdminReloadIcon() })
    }
}
