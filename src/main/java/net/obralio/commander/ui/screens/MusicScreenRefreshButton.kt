/*
 * Draws an icon button that reloads the track library through loadLibrary. It passes along the
 * caller's scope, lock, relay client and device id, plus its mutable loading, session, sequence,
 * message and library state. The button keeps no state of its own, so the reload reads and writes
 * exactly the state objects it was given.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import net.obralio.commander.net.RelayClient

internal class MusicScreenRefreshButton(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val callMutex: Mutex,
    private val relay: RelayClient,
    private val deviceId: String,
    private val sessionId: MutableState<String?>,
    private val seq: MutableState<Int>,
    private val snack: MutableState<String?>,
    private val library: MutableState<List<Track>>,
) {
    @Composable
    operator fun invoke() {
        // Each click calls loadLibrary again, so composing the button starts no work on its own.
        IconButton(
            onClick = {
                loadLibrary(
                    scope = scope,
                    loading = loading,
                    callMutex = callMutex,
                    relay = relay,
                    deviceId = deviceId,
                    sessionId = sessionId,
                    seq = seq,
                    snack = snack,
                    library = library,
                )
            },
        ) {
            refreshButtonIcon()
        }
    }
}
