package net.obralio.commander.ui.screens

import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.Ops

/** Sends the next-track op, then refreshes the box status. */
internal suspend fun onNext(
    call: suspend (Envelope) -> EnvelopeReply?,
    refreshBoxStatus: () -> Unit,
) {
    // Any reply, including null, is ignored; the refresh still runs afterwards.
    call(Ops.musicNext())
    refreshBoxStatus()
}
