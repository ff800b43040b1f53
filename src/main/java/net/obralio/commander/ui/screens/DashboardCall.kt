/*
 * Adapts the shared call function into a suspend lambda from Envelope to EnvelopeReply. Screens
 * can then send envelopes without passing the mutex, relay, device id, session, sequence and snack
 * states each time.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.RelayClient

internal class DashboardCall(
    private val callMutex: Mutex,
    private val relay: RelayClient,
    private val deviceId: String,
    private val sessionId: MutableState<String?>,
    private val seq: MutableState<Int>,
    private val snack: MutableState<String?>,
) : suspend (Envelope) -> EnvelopeReply? {
    override suspend fun invoke(env: Envelope): EnvelopeReply? =
        call(callMutex, relay, deviceId, sessionId, seq, snack, env)
}
