/*
 * Draws the fixed explanation of switching to the FreezeOS Linux image. It covers the 60-second
 * countdown, the automatic backup restore, and apt packages not being carried over.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object DashboardSwitchText {
    @Composable
    operator fun invoke() {
        Text("A 60-second countdown appears on the computer's screen (cancellable there or here). It then backs up the current system, applies the FreezeOS Linux image and its kernel, and logs back in automatically. If anything fails it restores the backup on its own. Installed apt packages are not carried over.")
    }
}
