package net.obralio.commander.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.obralio.commander.CommanderApp
import net.obralio.commander.net.IceCodeClient

/** A field of an Ice Code reply as text; "" when absent or not a scalar. */
internal fun JsonObject.str(key: String): String = (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

/**
 * Reads the elements of an array field as objects. A missing or non-array field gives an empty
 * list, but an element that is not an object makes jsonObject throw.
 */
private fun JsonObject.objects(key: String): List<JsonObject> = (this[key] as? JsonArray).orEmpty().map { it.jsonObject }

internal fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value

internal fun readConv(conv: MutableState<String>): String? = conv.value

internal fun readMode(mode: MutableState<String>): String = mode.value

internal fun setMode(mode: MutableState<String>, m: String) { mode.value = m }

/** Runs [block] on [scope]; its failure shows in [err] (cleared when the next action starts). */
internal fun AiScreenAct(scope: CoroutineScope, err: MutableState<String>, block: suspend () -> Unit) {
    // The block is launched, not awaited, so the caller returns at once. The error line is cleared
    // only when the coroutine actually starts.
    scope.launch {
        err.value = ""
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled action ends quietly instead of
            // appearing as an error message.
            throw e
        } catch (e: Exception) {
            // An exception without a message shows its class name; for example, an IOException
            // with a null message shows "IOException".
            err.value = e.message ?: e.javaClass.simpleName
        }
    }
}

/** Shows a conversation snapshot (`open`, `watch`, `new_project`): its state and its entries. */
fun showSnapshot(
    items: SnapshotStateList<AiItem>,
    conv: MutableState<String>,
    title: MutableState<String>,
    mode: MutableState<String>,
    busy: MutableState<Boolean>,
    cursor: MutableState<Int>,
    todos: MutableState<List<JsonObject>>,
    pending: MutableState<Int>,
    phase: MutableState<String>,
    snap: JsonObject,
) {
    // Missing fields become empty or zero, so a snapshot without "conv" clears the conversation
    // id. The poll loop restarts on that change and sends the empty id.
    conv.value = snap.str("conv")
    title.value = snap.str("title")
    // Mode is the only field kept when it is absent: an empty "mode" leaves the current mode in
    // place instead of blanking it.
    mode.value = snap.str("mode").ifEmpty { mode.value }
    // Busy is set only when the field's text is exactly "true". A JSON boolean true also has
    // content "true", so both a string and a boolean set it.
    busy.value = snap.str("busy") == "true"
    // A missing or non-numeric cursor falls back to 0; for example, "12" gives 12, while "" or
    // "abc" gives 0. Pending follows the same rule.
    cursor.value = snap.str("cursor").toIntOrNull() ?: 0
    todos.value = snap.objects("todos")
    pending.value = snap.str("pending").toIntOrNull() ?: 0
    // ok is parsed strictly: "true" and "false" become booleans, and anything else, including a
    // missing field, becomes null. req_id and answered turn empty text into null, which is how
    // AiLine tells an open request from a closed one. An options element that is not a primitive
    // makes jsonPrimitive throw.
    val list = snap.objects("items").map { o ->
        AiItem(
            key = o.str("key"), kind = o.str("kind"), text = o.str("text"), title = o.str("title"),
            ok = o.str("ok").toBooleanStrictOrNull(), reqId = o.str("req_id").ifEmpty { null },
            approveKind = o.str("approve_kind"), options = (o["options"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content },
            answered = o.str("answered").ifEmpty { null },
        )
    }
    // The entries are compared element by element with equals. When they match, the list is left
    // as is, so an unchanged poll does not clear and refill the LazyColumn every 1.5 s.
    if (items.toList() != list) { items.clear(); items.addAll(list) }
    // The phase is set last so the body switches only after every field is filled. Coming from
    // another phase, this change also starts the poll loop, which is keyed on phase and conv.
    phase.value = "conv"
}

/** The home list: running sessions and projects. */
suspend fun loadHome(
    io: IceCodeClient,
    running: MutableState<List<JsonObject>>,
    projects: MutableState<List<JsonObject>>,
    phase: MutableState<String>,
) {
    // If this call throws, neither list nor the phase changes. Missing "sessions" or "projects"
    // arrays give empty lists.
    val home = io.call("home")
    running.value = home.objects("sessions")
    projects.value = home.objects("projects")
    phase.value = "home"
}

/**
 * Builds the action without running it. The snapshot call happens only when the returned lambda is
 * invoked, for example by AiScreenAct.
 */
internal fun AiConvAction(
    io: IceCodeClient, items: SnapshotStateList<AiItem>, conv: MutableState<String>, title: MutableState<String>,
    mode: MutableState<String>, busy: MutableState<Boolean>, cursor: MutableState<Int>,
    todos: MutableState<List<JsonObject>>, pending: MutableState<Int>, phase: MutableState<String>,
): suspend () -> Unit = { openComputerSnapshot(io, items, conv, title, mode, busy, cursor, todos, pending, phase) }

/**
 * Builds the WatchAction for the chosen session and invokes it immediately. The action receives
 * scope and err itself.
 */
internal fun openSession(
    io: IceCodeClient, session: JsonObject, phase: MutableState<String>, items: SnapshotStateList<AiItem>,
    conv: MutableState<String>, title: MutableState<String>, mode: MutableState<String>, busy: MutableState<Boolean>,
    cursor: MutableState<Int>, todos: MutableState<List<JsonObject>>, pending: MutableState<Int>, scope: CoroutineScope,
    err: MutableState<String>,
) = WatchAction(io, session, items, conv, title, mode, busy, cursor, todos, pending, phase, scope, err)()

/**
 * Builds the OpenAction for the chosen project and invokes it immediately, in the same way
 * openSession does for a session.
 */
internal fun openNew(
    io: IceCodeClient, project: JsonObject, phase: MutableState<String>, items: SnapshotStateList<AiItem>,
    conv: MutableState<String>, title: MutableState<String>, mode: MutableState<String>, busy: MutableState<Boolean>,
    cursor: MutableState<Int>, todos: MutableState<List<JsonObject>>, pending: MutableState<Int>, scope: CoroutineScope,
    err: MutableState<String>,
) = OpenAction(io, project, items, conv, title, mode, busy, cursor, todos, pending, phase, scope, err)()

/**
 * Suspends until the AnswerSender built for this request id and answer has run.
 */
internal suspend fun send(io: IceCodeClient, reqId: String, answer: String, conv: MutableState<String>) =
    AnswerSender(io, reqId, answer, conv)()

/**
 * Returns a deferred action; the mode call runs only when the lambda is invoked.
 */
internal fun modeSwitchAction(io: IceCodeClient, key: String, conv: MutableState<String>, mode: MutableState<String>): suspend () -> Unit =
    { sendModeCall(io, key, conv, mode) }

internal fun sendMessageAction(io: IceCodeClient, text: String, conv: MutableState<String>, mode: MutableState<String>): suspend () -> Unit =
    { sendText(io, text, conv, mode) }

/**
 * Closes the main client first, then the reader if one is given.
 */
internal suspend fun stopAiSessions(io: IceCodeClient, reader: IceCodeClient?) {
    io.close()
    reader?.close()
}

@Composable
internal fun AiScreenSendIcon() = Icon(Icons.AutoMirrored.Filled.Send, "Send")

@Composable
internal fun AiScreenSpinner() = CircularProgressIndicator()

@Composable
internal fun AiCircularProgressIndicator(modifier: Modifier, strokeWidth: Dp) = CircularProgressIndicator(modifier, strokeWidth = strokeWidth)

/**
 * The whole row is the click target. The icon gets a null content description, so accessibility
 * services rely on the row's title and subtitle.
 */
@Composable
internal fun HomeRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        leadingContent = { Icon(icon, null) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/** One conversation entry; an unanswered request offers its choices and a free answer. */
@Composable
internal fun AiLine(item: AiItem, onChoice: (reqId: String, answer: String) -> Unit) {
    // The kind selects the layout. Any kind other than user, request and tool, including an empty
    // one, shows as plain text.
    when (item.kind) {
        "user" -> Card(
            Modifier.fillMaxWidth().padding(start = 48.dp, end = 8.dp, top = 4.dp, bottom = 4.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
        ) { Text(item.text, Modifier.padding(10.dp)) }
        "request" -> Card(Modifier.fillMaxWidth().padding(8.dp)) {
            Column(Modifier.padding(10.dp)) {
                Text(item.title, style = MaterialTheme.typography.titleSmall)
                if (item.text.isNotEmpty()) Text(item.text)
                val reqId = item.reqId
                // A request counts as closed once it has an answer or when it has no id to reply
                // to. It then shows the answer after an arrow, or just the arrow when answered is
                // null.
                if (item.answered != null || reqId == null) {
                    Text("→ ${item.answered.orEmpty()}", style = MaterialTheme.typography.labelMedium)
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only choices listed in options get a button. The buttons appear in the
                        // fixed order yes, always, no, whatever order the server sends them in.
                        if ("yes" in item.options) OutlinedButton({ onChoice(reqId, "yes") }, content = ComposableSingletonsAiScreen.yesText)
                        if ("always" in item.options) OutlinedButton({ onChoice(reqId, "always") }, content = ComposableSingletonsAiScreen.alwaysText)
                        if ("no" in item.options) OutlinedButton({ onChoice(reqId, "no") }, content = ComposableSingletonsAiScreen.noText)
                    }
                    // The draft is remembered per item key, so a row that moves keeps its own
                    // text, and a changed key starts empty.
                    var answer by remember(item.key) { mutableStateOf("") }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(answer, { answer = it }, Modifier.weight(1f), label = ComposableSingletonsAiScreen.answerLabel)
                        // The answer is trimmed before sending, and the button is disabled while
                        // the field is blank, so an answer of only spaces cannot be sent.
                        IconButton({ onChoice(reqId, answer.trim()) }, enabled = answer.isNotBlank(), content = ComposableSingletonsAiScreen.answerIcon)
                    }
                }
            }
        }
        "tool" -> Text(
            (if (item.ok == false) "× " else "· ") + item.title,
            Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        else -> Text(item.text, Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
    }
}

/**
 * Ice Code on a computer: enroll this phone (wait for the computer to allow it), then the home list
 * (this computer, running sessions, projects) and conversations. [flaggedOnly] is the "this computer"
 * flavour: it opens the computer's own conversation and lists nothing else.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AiScreen(nav: NavController, deviceId: String, flaggedOnly: Boolean) {
    val app = CommanderApp.instance
    val scope = rememberCoroutineScope()
    // Both clients are remembered per device id: recomposition keeps them, and a different device
    // id builds new ones.
    val io = remember(deviceId) { IceCodeClient(app.relay, deviceId) }
    // The open conversation is watched on a session of its own, so a poll never waits behind a send.
    val reader = remember(deviceId) { IceCodeClient(app.relay, deviceId) }
    // The empty initial phase shows the loading spinner until enrollment sets a phase.
    val phase = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val err = remember { mutableStateOf("") }
    val running = remember { mutableStateOf(emptyList<JsonObject>()) }
    val projects = remember { mutableStateOf(emptyList<JsonObject>()) }
    val items = remember { mutableStateListOf<AiItem>() }
    val conv = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    // Starts as "ask" until a snapshot carries a mode.
    val mode = remember { mutableStateOf("ask") }
    val busy = remember { mutableStateOf(false) }
    val cursor = remember { mutableStateOf(0) }
    val todos = remember { mutableStateOf(emptyList<JsonObject>()) }
    val pending = remember { mutableStateOf(0) }
    val input = remember { mutableStateOf("") }
    val newProject = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val desc = remember { mutableStateOf("") }

    // Runs once per device id. AiScreenAct launches the enrollment on the screen's scope, not the
    // effect's, so its failures show in the error line.
    LaunchedEffect(deviceId) {
        AiScreenAct(scope, err) { enrollAndWait(io, running, projects, phase, code, flaggedOnly, items, conv, title, mode, busy, cursor, todos, pending, message) }
    }
    // Restarted whenever phase or conv changes. The loop runs only while the phase is "conv" and
    // ends when another phase is set.
    LaunchedEffect(phase.value, conv.value) {
        while (phase.value == "conv") {
            // The delay comes first, so a snapshot that was just shown is not fetched again at
            // once. Polls are 1.5 s apart plus the time each call takes.
            delay(1500)
            try {
                // Only IOException is caught here: its message goes to the error line and polling
                // continues. The message stays until the next AiScreenAct clears it.
                showSnapshot(items, conv, title, mode, busy, cursor, todos, pending, phase, reader.call("watch", buildJsonObject { put("conv", conv.value) }))
            } catch (e: IOException) {
                err.value = e.message.orEmpty()
            }
        }
    }
    // The screen's own scope ends with it: the sessions are closed on the app's.
    DisposableEffect(io) { AiScreenDisposable(app.scope, io, reader) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (phase.value == "conv") title.value else "Ice Code") },
                navigationIcon = { MusicScreenBackButton(nav)() },
            )
        },
        bottomBar = { if (phase.value == "conv") AiScreenBottomBar(mode, io, conv, scope, err, input, busy)() },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            // A non-empty error is shown above the content of every phase.
            if (err.value.isNotEmpty()) Text(err.value, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error)
            when (phase.value) {
                "waiting" -> Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Allow this phone on the computer; it shows this code:")
                    Text(code.value, Modifier.padding(16.dp), style = MaterialTheme.typography.headlineLarge, fontFamily = Mono)
                    ComposableSingletonsAiScreen.enrollSpinner()
                }
                "message" -> Text(message.value, Modifier.padding(24.dp))
                "home" -> LazyColumn(Modifier.fillMaxSize()) {
                    // The "this computer" row heads the list in both flavours; with flaggedOnly it
                    // is the only row.
                    item { with(ThisComputerItem(io, items, conv, title, mode, busy, cursor, todos, pending, phase, scope, err)) { invoke() } }
                    if (!flaggedOnly) {
                        val sessions = running.value
                        if (sessions.isNotEmpty()) item(content = RecentHeaderText)
                        // Session rows are keyed by each session's conv id, so Compose keeps each
                        // row's state when the list reorders.
                        items(sessions.size, AiSessionKey({ (it as JsonObject).str("conv") }, sessions), AiSessionContentType(AiSessionNoContentType.INSTANCE, sessions)) {
                            AiSessionRow(sessions, io, items, conv, title, mode, busy, cursor, todos, pending, phase, scope, err)(this, it)
                        }
                        item(content = ComposableSingletonsAiScreen.projectsHeader)
                        val list = projects.value
                        // Project rows are keyed by path, in the same way as the session rows
                        // above.
                        items(list.size, AiProjectKey({ (it as JsonObject).str("path") }, list), AiProjectContentType(AiProjectNoContentType.INSTANCE, list)) {
                            AiProjectRow(list, io, items, conv, title, mode, busy, cursor, todos, pending, phase, scope, err)(this, it)
                        }
                        item { TextButton({ newProject.value = true }) { ComposableSingletonsAiScreen.newProjectText() } }
                    }
                }
                "conv" -> LazyColumn(Modifier.fillMaxSize()) {
                    // Entry rows are keyed by AiItem.key, so each request's remembered draft stays
                    // with its entry.
                    items(items.size, AiItemKey({ (it as AiItem).key }, items), AiItemContentType(AiItemNoContentType.INSTANCE, items)) {
                        AiItemRow(items, io, conv, scope, err)(this, it)
                    }
                    // While the computer reports busy, a spinner follows the last entry.
                    if (busy.value) item(content = ComposableSingletonsAiScreen.busySpinner)
                }
                else -> Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    ComposableSingletonsAiScreen.loadingSpinner()
                }
            }
        }
    }

    // The dialog closes before the create action runs, and this block does not clear name or desc.
    // Create is enabled only for a non-blank name; the description may stay empty.
    if (newProject.value) {
        AlertDialog(
            onDismissRequest = { newProject.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        newProject.value = false
                        AiScreenAct(scope, err) { newProjectAndShow(io, name, desc, items, conv, title, mode, busy, cursor, todos, pending, phase) }
                    },
                    enabled = name.value.isNotBlank(),
                    content = ComposableSingletonsAiScreen.createText,
                )
            },
            dismissButton = { TextButton({ newProject.value = false }, content = ComposableSingletonsAiScreen.cancelText) },
            title = ComposableSingletonsAiScreen.newProjectText,
            text = {
                Column {
                    OutlinedTextField(name.value, { name.value = it }, label = ComposableSingletonsAiScreen.nameLabel, singleLine = true)
                    OutlinedTextField(desc.value, { desc.value = it }, label = ComposableSingletonsAiScreen.descriptionLabel)
                }
            },
        )
    }
}
