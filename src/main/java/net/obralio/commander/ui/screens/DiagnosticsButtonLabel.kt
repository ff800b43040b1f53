/*
 * Draws the diagnostics button's contents inside a Row: a 16dp bug icon, a 6dp gap, and a caption
 * that reads "Probing…" while the shared diagBusy flag is true and "Diagnostics" otherwise.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DiagnosticsButtonLabel(
    private val diagBusy: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Icon(
            Icons.Default.BugReport, contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(6.dp))
        // Reading diagBusy.value here subscribes this composable to that state, so the caption
        // flips back when DiagnosticsProbe clears the flag.
        Text(if (diagBusy.value) "Probing…" else "Diagnostics")
    }
}
