/*
 * Renders a prompt that switches to queueing wording whenever readBusy reports busyState as true.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun AiScreenBusyHint(busyState: MutableState<Boolean>) {
    Text(
        if (readBusy(busyState)) "Add to the queue…" else "Tell Ice Code what to do…",
    )
}
