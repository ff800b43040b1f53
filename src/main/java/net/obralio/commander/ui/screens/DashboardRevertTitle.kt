/*
 * Draws the fixed question "Return to Debian?" and needs no RowScope receiver.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object DashboardRevertTitle {
    @Composable
    operator fun invoke() {
        Text("Return to Debian?")
    }
}
