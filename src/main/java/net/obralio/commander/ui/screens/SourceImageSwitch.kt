/*
 * Asks the box to stage the source image with Ops.imageSource(true) and reports the result through
 * snack. It then refreshes the loading, availability, source-mode and version states with
 * loadStatus.
 */
package net.obralio.commander.ui.screens

import kotlinx.coroutines.CoroutineScope
import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.Ops

internal class SourceImageSwitch(
    private val snack: (String) -> Unit,
    private val call: suspend (Envelope) -> EnvelopeReply?,
    private val scope: CoroutineScope,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val available: androidx.compose.runtime.MutableState<Boolean>,
    private val sourceMode: androidx.compose.runtime.MutableState<Boolean>,
    private val sourceVersion: androidx.compose.runtime.MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snack("Switching to source image…")
        // The reply is null-safe here: a null reply or ok == false both take the failure branch.
        val reply = call(Ops.imageSource(true))
        // For example, a reply with ok false and error "busy" shows "Switch failed: busy", and a
        // null error shows "?".
        snack(
            if (reply?.ok == true) "Source image staged — box will reboot into it"
            else "Switch failed: ${reply?.error ?: "?"}",
        )
        // The reload uses the scope given at construction, not the scope passed to invoke.
        loadStatus(this.scope, call, snack, loading, available, sourceMode, sourceVersion)
    }
}
