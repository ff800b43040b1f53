/*
 * Draws the fixed text "Ask this computer". It needs a RowScope receiver, so it only works inside
 * row content.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object DashboardAskLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text("Ask this computer")
    }
}
