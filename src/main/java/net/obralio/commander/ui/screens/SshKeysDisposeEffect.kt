/*
 * Closes the relay session when the effect is disposed. If a session id is set, a coroutine in the
 * given scope closes it quietly.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.obralio.commander.net.RelayClient

internal class SshKeysDisposeEffect(
    private val sessionId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val relay: RelayClient,
) : DisposableEffectResult {
    override fun dispose() {
        sessionIdOf(sessionId)?.let { sid ->
            scope.launch { closeSessionQuietly(relay, sid) }
        }
    }
}
