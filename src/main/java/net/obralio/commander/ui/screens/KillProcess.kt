package net.obralio.commander.ui.screens

import kotlinx.coroutines.CoroutineScope
import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.Ops

/** Send SIGTERM to [p], then re-load the process list on success. */
suspend fun killProcess(
    p: ProcRow,
    scope: CoroutineScope,
    call: suspend (Envelope) -> EnvelopeReply?,
    snack: (String) -> Unit,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    sortBy: androidx.compose.runtime.MutableState<String>,
    rows: androidx.compose.runtime.MutableState<List<ProcRow>>,
) {
    // Only SIGTERM is sent, and a process can ignore it, so it may still be listed after the
    // reload.
    val reply = call(Ops.procKill(p.pid, "TERM"))
    if (reply?.ok == true) {
        snack("Sent TERM to ${p.pid}")
        // Re-load so the list reflects the kill.
        loadProcs(scope, call, snack, loading, sortBy, rows)
    } else {
        // No reload on failure, so the list keeps its current rows.
        snack("kill failed: ${reply?.error ?: "?"}")
    }
}
