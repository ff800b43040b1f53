package net.obralio.commander.ui.screens

import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.Ops

/** Sends the previous-track op, then refreshes the box status. */
internal suspend fun onPrevious(
    call: suspend (Envelope) -> EnvelopeReply?,
    refreshBoxStatus: () -> Unit,
) {
    // The reply, possibly null, is discarded; the status refreshes either way.
    call(Ops.musicPrev())
    refreshBoxStatus()
}
