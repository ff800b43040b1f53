package net.obralio.commander.ui.screens

import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.Ops

/** Sets the box volume to [lvl]; the box status is not refreshed afterwards. */
internal suspend fun onVolume(
    lvl: Double,
    call: suspend (Envelope) -> EnvelopeReply?,
) {
    // [lvl] is passed unchanged; the shown status may lag until another refresh.
    call(Ops.musicVolume(lvl))
}
