package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.Ops

/** Resumes when paused, pauses a playing track, and advances to the next
 *  track when nothing is loaded; then refreshes the box status. */
internal suspend fun onPlayPause(
    call: suspend (Envelope) -> EnvelopeReply?,
    refreshBoxStatus: () -> Unit,
    boxStatus: MutableState<BoxStatus>,
) {
    // Paused is checked first, so a paused track always resumes.
    if (boxStatus.value.paused) {
        call(Ops.musicResume())
    } else if (boxStatus.value.title != null) {
        call(Ops.musicPause())
    } else {
        // A null title means nothing is loaded, so play advances instead.
        call(Ops.musicNext())
    }
    refreshBoxStatus()
}
