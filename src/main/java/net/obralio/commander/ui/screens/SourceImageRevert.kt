/*
 * Asks the box to revert from the source image and reports the result through snack. It then
 * reloads the image status via loadStatus, using the screen's loading, availability, source-mode
 * and version states.
 */
package net.obralio.commander.ui.screens

import kotlinx.coroutines.CoroutineScope
import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.Ops

internal class SourceImageRevert(
    private val snack: (String) -> Unit,
    private val call: suspend (Envelope) -> EnvelopeReply?,
    private val scope: CoroutineScope,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val available: androidx.compose.runtime.MutableState<Boolean>,
    private val sourceMode: androidx.compose.runtime.MutableState<Boolean>,
    private val sourceVersion: androidx.compose.runtime.MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snack("Reverting…")
        val reply = call(Ops.imageSource(false))
        // Only ok == true counts as success; a null reply yields "Revert failed: ?".
        snack(
            if (reply?.ok == true) "Reverting — box will reboot into the standard image"
            else "Revert failed: ${reply?.error ?: "?"}",
        )
        // The status reload runs on the constructor's scope; the scope argument to invoke is
        // unused.
        loadStatus(this.scope, call, snack, loading, available, sourceMode, sourceVersion)
    }
}
