package net.obralio.commander.ui.screens

import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.Ops

/**
 * Fire a shutdown (when [act] is "shutdown") or otherwise a reboot,
 * scheduled +30 seconds out.
 */
suspend fun powerAction(
    act: String,
    call: suspend (Envelope) -> EnvelopeReply?,
    snack: (String) -> Unit,
) {
    // Any act other than "shutdown" reboots. The 30-second delay is repeated in the message below,
    // so change both together.
    val reply = if (act == "shutdown") call(Ops.powerShutdown(30)) else call(Ops.powerReboot(30))
    snack(if (reply?.ok == true) "$act scheduled +30s" else "$act: ${reply?.error ?: "?"}")
}
