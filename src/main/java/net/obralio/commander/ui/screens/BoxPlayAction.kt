/*
 * Returns a handler that launches a coroutine asking the box to play the track, reports any
 * failure, then refreshes boxStatus.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import net.obralio.commander.net.Ops
import net.obralio.commander.net.RelayClient

internal fun boxPlayAction(
    track: Track,
    callMutex: Mutex,
    relay: RelayClient,
    deviceId: String,
    sessionId: MutableState<String?>,
    seq: MutableState<Int>,
    snack: MutableState<String?>,
    scope: CoroutineScope,
    boxStatus: MutableState<BoxStatus>,
): () -> Unit = {
    scope.launch {
        val resp = musicScreenCall(callMutex, relay, deviceId, sessionId, seq, snack, Ops.musicPlay(track.path))
        // Covers both a null response and a response with ok false; a missing error text shows as
        // "?".
        if (resp == null || !resp.ok) snack.setSnack("Box play: ${resp?.error ?: "?"}")
        // Runs after success and failure alike.
        refreshBoxStatus(scope, callMutex, relay, deviceId, sessionId, seq, snack, boxStatus)
    }
}
