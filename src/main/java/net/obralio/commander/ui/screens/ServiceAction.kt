/*
 * Sends one action for a service unit and, only on an ok reply, re-reads the list through
 * loadServices with the caller's scope, loading, filter and rows state. It never sets the loading
 * flag itself.
 */
package net.obralio.commander.ui.screens

import kotlinx.coroutines.CoroutineScope
import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.Ops

/** Run [act] on [svc], then re-load the service list on success. */
suspend fun serviceAction(
    svc: SvcRow,
    act: String,
    call: suspend (Envelope) -> EnvelopeReply?,
    snack: (String) -> Unit,
    scope: CoroutineScope,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    filter: androidx.compose.runtime.MutableState<String>,
    rows: androidx.compose.runtime.MutableState<List<SvcRow>>,
) {
    val reply = call(Ops.svcAction(svc.unit, act))
    if (reply?.ok == true) {
        snack("$act ${svc.unit}")
        loadServices(scope, call, snack, loading, filter, rows)
    } else {
        // A null reply counts as failure; e.g. act "restart" with no reply shows "restart failed:
        // ?".
        snack("$act failed: ${reply?.error ?: "?"}")
    }
}
