/*
 * Shows one remote computer's dashboard and runs its actions through the relay. fetchOne reads a
 * JSON object from the device, and callReply sends a command and returns its reply. The results
 * land in MutableState holders that the composable renders: system info, image-source state, the
 * busy flag and a note line. The confirm string picks which ConfirmDialog is open, and that dialog
 * closes before it runs its action in the screen's scope. loadSource launches its own coroutine
 * and is never awaited, so every caller returns before the image-source state is re-read.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import net.obralio.commander.CommanderApp
import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.Ops
import net.obralio.commander.ui.Routes

/**
 * The "Revert to Debian" countdown is run on the device: this only starts it, then re-reads the
 * source-image state whether or not the start succeeded.
 */
private suspend fun startImageSourceCountdown(
    callReply: suspend (Envelope) -> EnvelopeReply?,
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
    scope: CoroutineScope,
    fetchOne: suspend (Envelope) -> JsonObject?,
    available: MutableState<Boolean>,
    sourceMode: MutableState<Boolean>,
    sourceVersion: MutableState<String?>,
) {
    // Setting busy first makes the button row show the cancel-countdown choice while the start
    // request is still in flight.
    setBusy(busy, true)
    setNote(note, "Starting countdown on the device…")
    // A missing reply and a reply whose ok is false are treated the same way, as a failed start.
    val rep = callReply(Ops.imageSource(false))
    if (rep != null && rep.ok) {
        setNote(
            note,
            "Countdown started on the device (60 s). It will back up, return to Debian " +
                "(keeping its current kernel), and log back in automatically.",
        )
    } else {
        // On failure busy is cleared here, so the row falls back to the revert or switch button,
        // and the note shows the reply's error, or "?" when there was no reply at all.
        busy.value = false
        setNote(note, "Revert failed to start: ${rep?.error ?: "?"}")
    }
    // This runs on success and on failure alike; because loadSource only launches the read, this
    // function returns before the new state arrives.
    loadSource(
        scope,
        fetchOne,
        available,
        sourceMode,
        sourceVersion,
    )  // refresh the source-image state
}

/** A computer's dashboard: its system card, the AI server's reboot, the image-source switch, and the ways on. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(nav: NavHostController, deviceId: String) {
    val relay = CommanderApp.instance.relay
    val scope = rememberCoroutineScope()
    // The same sessionId and seq holders go to fetchOne, callReply and the session disposer, so
    // all of them see one session and one counter.
    val sessionId = remember { mutableStateOf<String?>(null) }
    val seq = remember { mutableStateOf(0) }
    // Besides marking a running countdown, this flag decides which image-source button is drawn.
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf<String?>(null) }
    val sys = remember { mutableStateOf(Sys()) }
    val available = remember { mutableStateOf(false) }
    val sourceMode = remember { mutableStateOf(false) }
    val sourceVersion = remember { mutableStateOf<String?>(null) }
    // Holds the name of the open dialog: "reboot", "switch" or "revert". Null or any other value
    // shows no dialog.
    val confirm = remember { mutableStateOf<String?>(null) }
    // Keyed on deviceId, so opening another device rebuilds both helpers around the same state
    // holders.
    val fetchOne = remember(deviceId) { DashboardFetchOne(relay, deviceId, sessionId, seq) }
    // Each rebuild gets a fresh Mutex, so the lock lasts only as long as the screen shows this
    // device.
    val callReply = remember(deviceId) { DashboardCall(Mutex(), relay, deviceId, sessionId, seq, note) }
    // The whole Sys is replaced, so a failed read leaves info null and hides the card. The
    // image-source read starts only after the system read finishes.
    val refresh = {
        scope.launch {
            sys.value = Sys(info = fetchOne(Ops.sysInfo()))
            loadSource(scope, fetchOne::invoke, available, sourceMode, sourceVersion)
        }
    }
    // Runs on first composition and again whenever deviceId changes; the refresh icon starts the
    // same work by hand.
    LaunchedEffect(deviceId) { refresh() }
    // The screen's own scope ends with it: the close runs in one of its own.
    DisposableEffect(deviceId) { SessionDisposer(sessionId, CoroutineScope(Dispatchers.IO), relay) }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(deviceId) },
            navigationIcon = { IconButton(onClick = { nav.popBackStack() }, content = DashboardBackIconContent) },
            actions = {
                IconButton(onClick = { nav.navigate(Routes.MAIL) }, content = DashboardMailIconContent)
                IconButton(onClick = { refresh() }, content = DashboardRefreshIconContent)
            },
        )
    }) { pad ->
        Column(
            Modifier.padding(pad).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            sys.value.info?.let { Card(Modifier.fillMaxWidth()) { SystemInfoCardContent(it) } }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { nav.navigate(Routes.aiComputer(deviceId)) }, content = DashboardAskLabelContent)
                Button(onClick = { nav.navigate(Routes.ai(deviceId)) }, content = DashboardIceCodeLabelContent)
            }
            OutlinedButton(onClick = { confirm.value = "reboot" }, content = DashboardRebootServerLabelContent)
            // Branch order matters: busy is checked first, so during a countdown only the cancel
            // button shows, whatever sourceMode says.
            if (available.value) when {
                // The device counts down before it switches; the switch's own busy flag marks that time.
                busy.value -> OutlinedButton(onClick = {
                    scope.launch {
                        setNote(note, null)
                        // The cancel request is sent before busy is cleared, and busy is cleared
                        // whatever the reply was.
                        SwitchCancelLambda(callReply)()
                        setBusy(busy, false)
                        // Re-reads the device's state so the button row shows the mode the device
                        // actually reports after the cancel.
                        loadSource(scope, fetchOne::invoke, available, sourceMode, sourceVersion)
                    }
                }, content = DashboardCancelCountdownLabel)
                sourceMode.value -> Button(onClick = { confirm.value = "revert" }, content = DashboardRevertLabel)
                else -> Button(onClick = { confirm.value = "switch" }, content = DashboardSwitchLabel)
            }
            // The note line is shared by every action on this screen; null hides it.
            note.value?.let { Text(it) }
            TextButton(
                onClick = {
                    scope.launch {
                        try {
                            // Only an IOException is caught and shown in the note, and navigation
                            // happens only when the removal succeeds.
                            relay.removeDevice(deviceId)
                            // Popping up to and including the devices route, then navigating to
                            // it, leaves no back entry pointing at the removed device's dashboard.
                            withContext(Dispatchers.Main) { nav.navigate(Routes.DEVICES) { popUpTo(Routes.DEVICES) { inclusive = true } } }
                        } catch (e: IOException) { setNote(note, e.message) }
                    }
                },
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                content = DashboardRemoveLabelContent,
            )
            // The computer's other screens, each under its own title.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { nav.navigate(Routes.files(deviceId)) }) { FilesScreenComposables.title() }
                OutlinedButton(onClick = { nav.navigate(Routes.term(deviceId)) }) { TermTitle() }
                OutlinedButton(onClick = { nav.navigate(Routes.ssh(deviceId)) }) { Text("SSH keys") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { nav.navigate(Routes.browser(deviceId)) }) { BrowserTitle() }
                OutlinedButton(onClick = { nav.navigate(Routes.tools(deviceId)) }) { ToolsTitle() }
                OutlinedButton(onClick = { nav.navigate(Routes.music(deviceId)) }) { MusicScreenTitle() }
            }
        }
    }

    // Only one dialog can be open at a time, because all three branches read the same holder.
    when (confirm.value) {
        "reboot" -> ConfirmDialog(confirm, scope, DashboardRebootTitleContent, DashboardRebootTextContent, DashboardRebootConfirmLabelContent, DashboardRebootCancelLabelContent) {
            powerAction("reboot", callReply) { setNote(note, it) }
        }
        "switch" -> ConfirmDialog(confirm, scope, DashboardSwitchTitle, DashboardSwitchTextContent, DashboardSwitchConfirmLabel, DashboardSwitchCancelLabel) {
            // The switch and revert dialogs pass the same holders, so both paths drive the same
            // busy flag and button row.
            SwitchStartLambda(callReply, busy, note, scope, fetchOne::invoke, available, sourceMode, sourceVersion)()
        }
        "revert" -> ConfirmDialog(confirm, scope, DashboardRevertTitleContent, DashboardRevertTextContent, DashboardRevertConfirmLabelContent, DashboardRevertCancelLabelContent) {
            // Revert starts the device-side countdown through the function above, which also
            // re-reads the source state when it is done.
            startImageSourceCountdown(callReply, busy, note, scope, fetchOne::invoke, available, sourceMode, sourceVersion)
        }
    }
}

/** A dialog shown while [shown] holds its name; the confirm button closes it and runs [onYes]. */
@Composable
internal fun ConfirmDialog(
    shown: MutableState<String?>,
    scope: CoroutineScope,
    title: (@Composable () -> Unit)?,
    text: (@Composable () -> Unit)?,
    yes: @Composable RowScope.() -> Unit,
    no: @Composable RowScope.() -> Unit,
    onYes: suspend () -> Unit,
) {
    // Every way out, whether confirm, cancel or a tap outside, resets shown to null. Confirm
    // closes the dialog before launching onYes, so the dialog is gone while the action runs, and
    // the action ends if the caller's scope is cancelled.
    AlertDialog(
        onDismissRequest = { shown.value = null },
        confirmButton = { TextButton(onClick = { shown.value = null; scope.launch { onYes() } }, content = yes) },
        dismissButton = { TextButton(onClick = { shown.value = null }, content = no) },
        title = title,
        text = text,
    )
}

/**
 * All note updates go through here, including the clearing that the cancel path does.
 */
internal fun setNote(note: MutableState<String?>, v: String?) { note.value = v }

/** Reads the device's image-source state (`image.status`) into the three states; a failed read leaves them. */
internal fun loadSource(
    scope: CoroutineScope,
    fetchOne: suspend (Envelope) -> JsonObject?,
    available: MutableState<Boolean>,
    sourceMode: MutableState<Boolean>,
    sourceVersion: MutableState<String?>,
) {
    // Returns at once. A null result leaves all three states as they were, so a failed read keeps
    // the last known buttons.
    scope.launch { fetchOne(Ops.imageStatus())?.let { applyImageStatus(it, available, sourceMode, sourceVersion) } }
}

internal fun applyImageStatus(o: JsonObject, available: MutableState<Boolean>, sourceMode: MutableState<Boolean>, sourceVersion: MutableState<String?>) {
    // A missing key, a JSON null or a non-boolean value all read as false, and each of these hides
    // the image-source row entirely.
    available.value = o["available"]?.jsonPrimitive?.booleanOrNull == true
    sourceMode.value = o["source_mode"]?.jsonPrimitive?.booleanOrNull == true
    // Null when the key is absent or holds JSON null. A number is kept as its text, so 12 becomes
    // "12".
    sourceVersion.value = o["source_version"]?.jsonPrimitive?.contentOrNull
}

/**
 * Puts the key at the left edge and the value at the right edge of a full-width row.
 */
@Composable
internal fun KvRow(key: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { Text(key); Text(value) }
}

/** Seconds as "2d 3h 4m" (days only when there are any). */
internal fun formatUptime(secs: Long): String =
    (if (secs >= 86_400) "${secs / 86_400}d " else "") + "${secs % 86_400 / 3600}h ${secs % 3600 / 60}m"
