/*
 * Draws the reboot warning text. The timing figures in it are written into the string, not
 * computed.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object DashboardRebootText {
    @Composable
    operator fun invoke() {
        Text("It restarts in 30 seconds and is back in a few minutes. Anything running on it stops.")
    }
}
