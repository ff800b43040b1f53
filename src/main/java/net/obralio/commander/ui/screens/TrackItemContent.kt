/*
 * Renders the item at one index of a lazy list and is called with the item scope and that index.
 * Each time the row composes, it builds its three callbacks again from the track at that index.
 * Each callback is therefore bound to its own track while sharing the fields below.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import net.obralio.commander.music.PhonePlayer
import net.obralio.commander.net.RelayClient

/**
 * Builds one track row plus a divider, wiring each row's play-on-box, play-here and download actions to the
 * same lock, relay client and session and sequence state.
 */
internal class TrackItemContent(
    private val items: List<Track>,
    private val scope: CoroutineScope,
    private val callMutex: Mutex,
    private val relay: RelayClient,
    private val deviceId: String,
    private val sessionId: MutableState<String?>,
    private val seq: MutableState<Int>,
    private val snack: MutableState<String?>,
    private val boxStatus: MutableState<BoxStatus>,
    private val phone: PhonePlayer,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must fall inside items, so the lazy list must be sized from this same list, or
        // the lookup throws.
        val track = items[index]
        // The play-on-box action also gets boxStatus, while the play-here and download actions get
        // the phone player instead. All three share callMutex, sessionId, seq and snack.
        TrackRow(
            track = track,
            onPlayOnBox = playTrackAction(
                scope = scope,
                track = track,
                callMutex = callMutex,
                relay = relay,
                deviceId = deviceId,
                sessionId = sessionId,
                seq = seq,
                snack = snack,
                boxStatus = boxStatus,
            ),
            onPlayHere = sendTrackAction(
                scope = scope,
                phone = phone,
                track = track,
                callMutex = callMutex,
                relay = relay,
                deviceId = deviceId,
                sessionId = sessionId,
                seq = seq,
                snack = snack,
            ),
            onDownload = downloadTrackAction(
                scope = scope,
                track = track,
                phone = phone,
                snack = snack,
                callMutex = callMutex,
                relay = relay,
                deviceId = deviceId,
                sessionId = sessionId,
                seq = seq,
            ),
        )
        // A divider follows every row, including the last one.
        HorizontalDivider()
    }
}
