/*
 * Returns a handler that launches a coroutine starting phone playback of the track and reports the
 * outcome through snack.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import net.obralio.commander.music.PhonePlayer
import net.obralio.commander.net.RelayClient

internal fun phonePlayAction(
    phone: PhonePlayer,
    track: Track,
    callMutex: Mutex,
    relay: RelayClient,
    deviceId: String,
    sessionId: MutableState<String?>,
    seq: MutableState<Int>,
    snack: MutableState<String?>,
    scope: CoroutineScope,
): () -> Unit = {
    scope.launch {
        // Each relay op the player needs goes through musicScreenCall with the shared mutex,
        // session and sequence state.
        val ok = phone.play(track.path, track.title, track.artist) { op ->
            musicScreenCall(callMutex, relay, deviceId, sessionId, seq, snack, op)
        }
        // The message depends only on the returned flag.
        snack.setSnack(if (ok) "Streaming \"${track.title}\" to phone" else "Phone play failed")
    }
}
