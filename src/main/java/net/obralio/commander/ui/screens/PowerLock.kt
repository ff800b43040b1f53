package net.obralio.commander.ui.screens

import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.Ops

/** Send a power lock request and report the result. */
suspend fun powerLock(call: suspend (Envelope) -> EnvelopeReply?, snack: (String) -> Unit) {
    val reply = call(Ops.powerLock())
    // A null reply and one without ok == true both count as failure; "?" fills in missing error
    // text.
    snack(if (reply?.ok == true) "Locked" else "lock failed: ${reply?.error ?: "?"}")
}
