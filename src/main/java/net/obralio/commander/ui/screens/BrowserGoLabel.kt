/*
 * Draws the fixed text "Go". The RowScope receiver means it can only be called from row content.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object BrowserGoLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text("Go")
    }
}
