package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import java.util.WeakHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.RelayClient

/** The screen's control session to [deviceId], opened on first use. */
internal suspend fun ensureSession(relay: RelayClient, deviceId: String, sessionId: MutableState<String?>): String =
    sessionIdOf(sessionId) ?: relay.openSession(deviceId).also { sessionId.value = it }

internal fun sessionIdOf(state: MutableState<String?>): String? = state.value

internal fun seqOf(state: MutableState<Int>): Int = state.value

internal fun setSeq(state: MutableState<Int>, v: Int) { state.value = v }

/** A screen's session takes one envelope at a time (each call takes the number the one before handed on). */
private val sessionLocks = WeakHashMap<MutableState<Int>, Mutex>()

/** Sends [env] over the screen's session (opened on first use) and keeps the session's next number. */
internal suspend fun sessionCall(
    relay: RelayClient, deviceId: String, sessionId: MutableState<String?>, seq: MutableState<Int>, env: Envelope,
): EnvelopeReply = synchronized(sessionLocks) { sessionLocks.getOrPut(seq) { Mutex() } }.withLock {
    // The session id and number are read inside the lock, so two sends on one screen never go out
    // with the same number; the first send also opens the session here.
    val (reply, next) = relay.call(ensureSession(relay, deviceId, sessionId), env, seqOf(seq))
    // This stores the number the relay hands back, for the next call. If the call throws, this
    // line is never reached and the old number stays.
    setSeq(seq, next)
    reply
}
