package net.obralio.commander.ui.screens

import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.Ops

/** Seeks to [secs], then refreshes the box status. */
internal suspend fun onSeek(
    secs: Double,
    call: suspend (Envelope) -> EnvelopeReply?,
    refreshBoxStatus: () -> Unit,
) {
    // [secs] is passed unchanged; no range check against track length happens here.
    call(Ops.musicSeek(secs))
    refreshBoxStatus()
}
