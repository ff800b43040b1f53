/*
 * Draws the fixed text "Ice Code". The RowScope receiver limits its use to row content.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object DashboardIceCodeLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text("Ice Code")
    }
}
