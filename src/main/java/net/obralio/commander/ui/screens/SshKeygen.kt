/*
 * Asks a device, through the relay, to generate an SSH key using the label and escrow flag held in
 * UI state. On success it reloads the key list; otherwise it stores the reply's error.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.obralio.commander.net.Ops
import net.obralio.commander.net.RelayClient

@Suppress("LongParameterList")
internal suspend fun sendSshKeygen(
    relay: RelayClient,
    deviceId: String,
    sessionIdState: MutableState<String?>,
    labelState: MutableState<String>,
    escrowState: MutableState<Boolean>,
    seqState: MutableState<Int>,
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    keysState: MutableState<List<SshKey>>,
) {
    val sid = ensureSession(relay, deviceId, sessionIdState)
    val env = Ops.sshKeygen(
        label = sshKeyLabel(labelState),
        hsmEscrow = escrowOf(escrowState),
    )
    val (reply, newSeq) = relay.call(sid, env, seqOf(seqState))
    // The returned sequence is stored before the reply is checked, so it advances even when the
    // request fails.
    setSeq(seqState, newSeq)
    if (reply.ok) {
        reloadKeys(scope, relay, errorState, deviceId, sessionIdState, seqState, keysState)
    } else {
        setError(errorState, reply.error)
    }
}
