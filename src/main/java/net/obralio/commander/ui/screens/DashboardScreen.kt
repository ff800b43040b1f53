package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.Ops

/**
 * The "Revert to Debian" countdown is run on the device: this only starts it, then re-reads the
 * source-image state whether or not the start succeeded.
 */
private suspend fun startImageSourceCountdown(
    callReply: suspend (Envelope) -> EnvelopeReply?,
    busy: MutableState<Boolean>,
    note: MutableState<String>,
    scope: CoroutineScope,
    fetchOne: suspend (Envelope) -> JsonObject?,
    available: MutableState<Boolean>,
    sourceMode: MutableState<Boolean>,
    sourceVersion: MutableState<String>,
) {
    setBusy(busy, true)
    setNote(note, "Starting countdown on the device…")
    val rep = callReply(Ops.imageSource(false))
    if (rep != null && rep.ok) {
        setNote(
            note,
            "Countdown started on the device (60 s). It will back up, return to Debian " +
                "(keeping its current kernel), and log back in automatically.",
        )
    } else {
        // Only the failure path clears busy. After a successful start it stays set while the
        // device runs its countdown and logs back in.
        busy.value = false
        // A null reply has no error text, so "?" is shown.
        setNote(note, "Revert failed to start: ${rep?.error ?: "?"}")
    }
    // Runs on both paths, so the shown source-image state follows the device either way.
    loadSource(
        scope,
        fetchOne,
        available,
        sourceMode,
        sourceVersion,
    )  // refresh the source-image state
}
