package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import java.io.IOException
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonObject
import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.RelayClient
import net.obralio.commander.net.envelopes

/**
 * Sends [env] over the screen's session (opened on first use); on a relay failure [snack] says why.
 * sessionCall already takes the session's calls one at a time, so the [callMutex] the screens hand in
 * is not taken again here.
 */
@Suppress("UNUSED_PARAMETER")
internal suspend fun call(
    callMutex: Mutex,
    relay: RelayClient,
    deviceId: String,
    sessionId: MutableState<String?>,
    seq: MutableState<Int>,
    snack: MutableState<String?>,
    env: Envelope,
): EnvelopeReply? =
    try { sessionCall(relay, deviceId, sessionId, seq, env) } catch (e: IOException) { snack.value = e.message; null }

/** Sends [env] over the screen's session; the op's JSON result, or null when the call or the op fails. */
internal suspend fun fetchOne(relay: RelayClient, deviceId: String, sessionId: MutableState<String?>, seq: MutableState<Int>, env: Envelope): JsonObject? =
    try {
        // A reply that is not ok, has no body, or whose body is not a JSON object gives null, the
        // same as an IOException. Other exceptions propagate.
        sessionCall(relay, deviceId, sessionId, seq, env).takeIf { it.ok }?.body?.let { envelopes.parseToJsonElement(it) as? JsonObject }
    } catch (e: IOException) { null }
