package net.obralio.commander.ui.screens

import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.Ops

/** Cancel a pending power action and report the result. */
suspend fun powerCancel(call: suspend (Envelope) -> EnvelopeReply?, snack: (String) -> Unit) {
    val reply = call(Ops.powerCancel())
    // A null reply is reported as "cancel: ?", the same as a reply that carries no error.
    snack(if (reply?.ok == true) "Cancelled pending" else "cancel: ${reply?.error ?: "?"}")
}
