/*
 * Gives a Compose DisposableEffect an object that closes the session held in shared state when the
 * effect leaves.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.obralio.commander.net.RelayClient

/** Fire-and-forget close of the active session on dispose. */
class SessionDisposer(
    private val sessionId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val relay: RelayClient,
) : DisposableEffectResult {
    override fun dispose() {
        // Reads the id at dispose time; a null id means no close is launched.
        sessionIdOf(sessionId)?.let { sid ->
            scope.launch {
                closeSessionQuietly(relay, sid)
            }
        }
    }
}
