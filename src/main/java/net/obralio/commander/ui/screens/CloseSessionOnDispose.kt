/*
 * Acts as a Compose disposal handler that, when the effect leaves, closes the relay session held
 * in sessionId if there is one.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.obralio.commander.net.RelayClient

internal class CloseSessionOnDispose(
    private val sessionId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val relay: RelayClient,
) : DisposableEffectResult {
    override fun dispose() {
        // A null id means there is nothing to close; the close is launched because dispose cannot
        // suspend.
        currentSessionId(sessionId)?.let { s ->
            scope.launch { closeSessionQuietly(relay, s) }
        }
    }
}
