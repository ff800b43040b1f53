package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.obralio.commander.CommanderApp
import net.obralio.commander.net.Ops
import net.obralio.commander.net.RelayClient
import net.obralio.commander.net.envelopes

/** The computer's SSH keys: list them, generate one (optionally escrowed in the HSM), remove one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SshKeysScreen(nav: NavHostController, deviceId: String) {
    val relay = CommanderApp.instance.relay
    val scope = rememberCoroutineScope()
    val sessionId = remember { mutableStateOf<String?>(null) }
    val seq = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val keys = remember { mutableStateOf<List<SshKey>>(emptyList()) }
    val label = remember { mutableStateOf("") }
    val escrow = remember { mutableStateOf(false) }

    // The list is loaded again for each new deviceId.
    LaunchedEffect(deviceId) { reloadKeys(scope, relay, error, deviceId, sessionId, seq, keys) }
    // The screen's own scope is cancelled when it leaves, so the session is closed on a fresh IO
    // scope.
    DisposableEffect(deviceId) { SshKeysDisposeEffect(sessionId, CoroutineScope(Dispatchers.IO), relay) }

    Scaffold(topBar = { TopAppBar(title = { Text("SSH keys") }, navigationIcon = { NavBackButton(nav)() }) }) { pad ->
        Column(Modifier.padding(pad).padding(12.dp)) {
            OutlinedTextField(label.value, { label.value = it }, Modifier.fillMaxWidth(), label = { Text("Label") }, singleLine = true)
            // The whole row toggles escrow. The checkbox gets a null handler so a tap is not
            // handled twice.
            Row(Modifier.toggleable(escrow.value) { escrow.value = it }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(escrow.value, null)
                Text("Escrow in the HSM")
            }
            Button(onClick = {
                scope.launch {
                    // Any failure of the call, not only an I/O one, shows its message on the error
                    // line.
                    runCatching { sendSshKeygen(relay, deviceId, sessionId, label, escrow, seq, scope, error, keys) }
                        .onFailure { setError(error, it.message) }
                }
            }) { Text("Generate key") }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp)) }
            LazyColumn {
                items(keys.value.size) { i ->
                    SshKeyItem(keys.value, scope, relay, deviceId, sessionId, seq, error, keys).Content(this, i)
                }
            }
        }
    }
}

@Composable
internal fun KeyHeadline(k: SshKey) { Text(k.label) }

@Composable
internal fun KeySupporting(k: SshKey) { Text(if (k.escrowed) "${k.fingerprint} · escrowed in the HSM" else k.fingerprint) }

/** Removes the key from the computer, then from the list. */
@Composable
internal fun KeyActions(
    k: SshKey, scope: CoroutineScope, relay: RelayClient, deviceId: String, sessionId: MutableState<String?>,
    seq: MutableState<Int>, error: MutableState<String?>, keys: MutableState<List<SshKey>>,
) {
    IconButton(onClick = {
        scope.launch {
            // The key leaves the list only after the computer reports success. Otherwise the list
            // stays and the reply's error is shown.
            runCatching { sessionCall(relay, deviceId, sessionId, seq, Ops.sshRemove(k.id)) }
                .onSuccess { if (it.ok) keys.value = keys.value - k else setError(error, it.error) }
                .onFailure { setError(error, it.message) }
        }
    }) { DeleteIcon() }
}

/** Lists the computer's keys into [keys]. */
internal fun reloadKeys(
    scope: CoroutineScope, relay: RelayClient, error: MutableState<String?>, deviceId: String,
    sessionId: MutableState<String?>, seq: MutableState<Int>, keys: MutableState<List<SshKey>>,
) = scope.launch {
    runCatching { sessionCall(relay, deviceId, sessionId, seq, Ops.sshList()) }
        .onSuccess { r ->
            if (!r.ok) return@onSuccess setError(error, r.error)
            // A successful list clears any earlier error.
            setError(error, null)
            // The body, its "keys" array and each key's id, label, fingerprint and escrowed fields
            // are all required. The list is replaced whole.
            keys.value = envelopes.parseToJsonElement(r.body!!).jsonObject["keys"]!!.jsonArray.map {
                val o = it.jsonObject
                SshKey(o["id"]!!.jsonPrimitive.content, o["label"]!!.jsonPrimitive.content,
                    o["fingerprint"]!!.jsonPrimitive.content, o["escrowed"]!!.jsonPrimitive.boolean)
            }
        }
        .onFailure { setError(error, it.message) }
}

internal fun sshKeyLabel(state: MutableState<String>): String = state.value

internal fun escrowOf(state: MutableState<Boolean>): Boolean = state.value

/**
 * Null hides the error line.
 */
internal fun setError(state: MutableState<String?>, v: String?) { state.value = v }
