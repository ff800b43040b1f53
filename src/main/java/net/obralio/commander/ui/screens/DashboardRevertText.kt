/*
 * Draws the fixed explanation of returning to Debian. The 60-second countdown and the
 * backup-and-restore steps are literal text here, not values read from settings.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object DashboardRevertText {
    @Composable
    operator fun invoke() {
        Text("A 60-second countdown appears on the computer's screen (cancellable there or here). It then backs up the current system, returns to the standard Debian image — keeping the current performance kernel if one is installed — and logs back in automatically. If anything fails it restores the backup on its own.")
    }
}
