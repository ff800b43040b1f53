/*
 * Starts the device-side switch by sending an image-source request, reports progress through the
 * shared busy and note states, then refreshes source state via loadSource.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.Ops

internal class SwitchStartLambda(
    private val callReply: suspend (Envelope) -> EnvelopeReply?,
    private val busy: MutableState<Boolean>,
    private val note: MutableState<String?>,
    private val scope: CoroutineScope,
    private val fetchOne: suspend (Envelope) -> JsonObject?,
    private val available: MutableState<Boolean>,
    private val sourceMode: MutableState<Boolean>,
    private val sourceVersion: MutableState<String?>,
) {
    suspend operator fun invoke() {
        setBusy(busy, true)
        setNote(note, "Starting countdown on the device…")
        val reply = callReply(Ops.imageSource(true))
        // Only an explicit ok of true counts as success; a null reply falls to the else branch.
        if (reply?.ok == true) {
            setNote(
                note,
                "Countdown started on the device (60 s). It will back up, switch " +
                    "to FreezeOS Linux, and log back in automatically.",
            )
        } else {
            // Busy is cleared only on failure; on success this call leaves it set while the device
            // counts down.
            setBusy(busy, false)
            setNote(note, "Switch failed to start: ${reply?.error ?: "?"}")
        }
        // Reloads the source state on both success and failure.
        loadSource(scope, fetchOne, available, sourceMode, sourceVersion)
    }
}
