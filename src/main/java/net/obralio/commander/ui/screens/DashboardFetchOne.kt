/*
 * Binds the relay, device id and shared session and sequence state once, so callers invoke it with
 * just an envelope and get fetchOne's nullable JSON result.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import net.obralio.commander.net.Envelope
import net.obralio.commander.net.RelayClient

internal class DashboardFetchOne(
    private val relay: RelayClient,
    private val deviceId: String,
    private val sessionId: MutableState<String?>,
    private val seq: MutableState<Int>,
) {
    suspend operator fun invoke(envelope: Envelope): JsonObject? =
        fetchOne(relay, deviceId, sessionId, seq, envelope)
}
