/*
 * Returns a handler that launches a coroutine downloading the track to the phone, with snack
 * messages before and after.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import net.obralio.commander.music.PhonePlayer
import net.obralio.commander.net.RelayClient

internal fun downloadAction(
    track: Track,
    phone: PhonePlayer,
    snack: MutableState<String?>,
    callMutex: Mutex,
    relay: RelayClient,
    deviceId: String,
    sessionId: MutableState<String?>,
    seq: MutableState<Int>,
    scope: CoroutineScope,
): () -> Unit = {
    scope.launch {
        snack.setSnack("Downloading \"${track.title}\"…")
        // PhonePlayer gets the relay call as a lambda, so each op it issues goes through
        // musicScreenCall with the shared callMutex, sessionId and seq.
        val uri = phone.downloadToPhone(track.path, track.title, track.artist) { op ->
            musicScreenCall(callMutex, relay, deviceId, sessionId, seq, snack, op)
        }
        // A null uri counts as failure.
        snack.setSnack(if (uri != null) "Saved to Music/FreezeOS" else "Download failed")
    }
}
