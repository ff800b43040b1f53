package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.RelayClient

/** The screen's control session to [deviceId], opened on first use. */
internal suspend fun ensureSession(relay: RelayClient, deviceId: String, sessionId: MutableState<String?>): String =
    sessionIdOf(sessionId) ?: relay.openSession(deviceId).also { sessionId.value = it }

internal fun sessionIdOf(state: MutableState<String?>): String? = state.value

internal fun seqOf(state: MutableState<Int>): Int = state.value

internal fun setSeq(state: MutableState<Int>, v: Int) { state.value = v }

/** Sends [env] over the screen's session (opened on first use) and keeps the session's next number. */
internal suspend fun sessionCall(
    relay: RelayClient, deviceId: String, sessionId: MutableState<String?>, seq: MutableState<Int>, env: Envelope,
): EnvelopeReply {
    val (reply, next) = relay.call(ensureSession(relay, deviceId, sessionId), env, seqOf(seq))
    setSeq(seq, next)
    return reply
}
