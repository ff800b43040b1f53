/*
 * Sends the image-switch cancel envelope through the injected callReply when invoked, ignoring
 * whatever reply comes back.
 */
package net.obralio.commander.ui.screens

import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.Ops

internal class SwitchCancelLambda(
    private val callReply: suspend (Envelope) -> EnvelopeReply?,
) {
    suspend operator fun invoke() {
        callReply(Ops.imageSwitchCancel())
    }
}
