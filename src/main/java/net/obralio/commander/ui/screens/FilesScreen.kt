/*
 * Browses the remote computer's filesystem with file envelopes sent over the screen's control
 * session. Every list, write, read and delete goes through send, which wraps sessionCall: a 501
 * status sets noBackend, an ok reply clears the error and runs the continuation, and any other
 * reply shows its error. path is the folder whose entries are listed, and field is the editable
 * copy that becomes path only after a successful list. Uploads come from the system file picker
 * and are listed again afterwards. Downloads are decoded and saved in the app's external Downloads
 * folder, and the dialog for a tapped file holds the current path.
 */
package net.obralio.commander.ui.screens

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import net.obralio.commander.CommanderApp
import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.Ops
import net.obralio.commander.net.envelopes
import net.obralio.commander.ui.Routes

/** The computer's files: browse a folder, upload into it, download or delete a file. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilesScreen(nav: NavHostController, deviceId: String) {
    val relay = CommanderApp.instance.relay
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val sessionId = remember { mutableStateOf<String?>(null) }
    val seq = remember { mutableStateOf(0) }
    // path changes only after a listing succeeds, while field follows typing, so the two differ
    // until Go succeeds.
    val path = remember { mutableStateOf("/") }
    val field = remember { mutableStateOf("/") }
    val entries = remember { mutableStateOf<List<FileEntry>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    // Set by every reply, so any later reply that is not 501 clears the no-backend view again.
    val noBackend = remember { mutableStateOf(false) }
    // The file whose dialog is open, or null when no dialog is shown.
    val open = remember { mutableStateOf<FileEntry?>(null) }

    // A refusal shows the computer's error; an unknown files op means the computer has no file backend.
    fun send(env: Envelope, then: suspend (EnvelopeReply) -> Unit) = scope.launch {
        // then runs inside runCatching, so a parse error or failed file write in a continuation
        // also ends up in the error line.
        runCatching {
            val r = sessionCall(relay, deviceId, sessionId, seq, env)
            noBackend.value = r.status == 501
            if (r.ok) { error.value = null; then(r) } else error.value = r.error
        }.onFailure { error.value = it.message }
    }
    // path and field change only inside the continuation, so a failed listing keeps the old folder
    // and entries on screen. Each entry must carry name, type, size and mode.
    fun load(p: String) = send(Ops.filesList(p)) { r ->
        path.value = p; field.value = p
        entries.value = envelopes.parseToJsonElement(r.body!!).jsonObject["entries"]!!.jsonArray.map {
            val o = it.jsonObject
            FileEntry(o["name"]!!.jsonPrimitive.content, o["type"]!!.jsonPrimitive.content,
                o["size"]!!.jsonPrimitive.long, o["mode"]!!.jsonPrimitive.content)
        }
    }
    // A null uri means the picker was dismissed. The file is read on the IO dispatcher, and on
    // success it is written into the current folder and that folder is listed again.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            runCatching { withContext(Dispatchers.IO) { readPicked(ctx, uri) } }
                .onSuccess { (name, bytes) -> send(Ops.filesWrite(childOf(path.value, name), bytes)) { load(path.value) } }
                .onFailure { error.value = it.message }
        }
    }
    // The root folder is listed when the screen opens and again whenever deviceId changes.
    LaunchedEffect(deviceId) { load("/") }
    // The session state goes to SshKeysDisposeEffect on an IO scope when the screen leaves or the
    // device changes.
    DisposableEffect(deviceId) { SshKeysDisposeEffect(sessionId, CoroutineScope(Dispatchers.IO), relay) }

    Scaffold(topBar = {
        TopAppBar(
            title = { FilesTitleText() },
            navigationIcon = { IconButton(onClick = { nav.popBackStack() }) { FilesBackIcon() } },
            actions = { IconButton(onClick = { pick.launch("*/*") }) { FilesScreenComposables.uploadIcon() } },
        )
    }) { pad ->
        Column(Modifier.padding(pad).padding(12.dp).fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(field.value, { field.value = it }, Modifier.weight(1f), singleLine = true,
                    label = FilesScreenComposables.pathLabel, leadingIcon = FilesScreenComposables.pathIcon)
                // A blank path field loads the root folder.
                Button(onClick = { load(field.value.ifBlank { "/" }) }, Modifier.padding(start = 8.dp),
                    content = FilesScreenComposables.goLabel)
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp)) }
            note.value?.let { Text(it, modifier = Modifier.padding(vertical = 8.dp)) }
            // With no file backend, the hint and a settings button replace the listing, and
            // return@Column skips the list.
            if (noBackend.value) {
                FilesScreenComposables.noBackendText()
                Button(onClick = { nav.navigate(Routes.ENROLL) }, content = FilesScreenComposables.openSettingsButtonContent)
                return@Column
            }
            LazyColumn {
                // Up one level: "/home/user" goes to "/home", and "/home" becomes an empty string
                // that is mapped back to "/".
                if (path.value != "/") item {
                    ListItem(headlineContent = FilesScreenComposables.parentLabel,
                        modifier = Modifier.clickable { load(path.value.substringBeforeLast('/').ifEmpty { "/" }) })
                }
                items(entries.value) { e ->
                    val dir = e.type == "dir"
                    ListItem(
                        headlineContent = { Text(e.name) },
                        leadingContent = if (dir) FilesScreenComposables.folderIcon else null,
                        supportingContent = if (dir) null else ({ Text(e.size.human()) }),
                        modifier = Modifier.clickable { if (dir) load(childOf(path.value, e.name)) else open.value = e },
                    )
                }
                // Shown only when there is no error, so a failed listing does not claim the folder
                // is empty; it also shows before the first listing arrives.
                if (entries.value.isEmpty() && error.value == null) item { FilesScreenComposables.emptyHint() }
            }
        }
    }

    open.value?.let { e ->
        val target = childOf(path.value, e.name)
        AlertDialog(
            onDismissRequest = { open.value = null },
            title = { Text(e.name) },
            text = { Text("${e.size.human()} · ${e.mode}") },
            confirmButton = {
                Row {
                    // After a delete the dialog closes and the folder is listed again, so the
                    // removed entry drops out.
                    IconButton(onClick = { send(Ops.filesDelete(target)) { open.value = null; load(path.value) } }) { FilesDeleteIcon() }
                    TextButton(onClick = {
                        send(Ops.filesRead(target)) { r ->
                            val data = envelopes.parseToJsonElement(r.body!!).jsonObject["data_b64"]!!.jsonPrimitive.content
                            // writeBytes replaces any earlier download with the same name in this
                            // folder.
                            val out = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), e.name)
                            withContext(Dispatchers.IO) { out.writeBytes(Base64.decode(data, Base64.DEFAULT)) }
                            note.value = "Saved to ${out.path}"
                            open.value = null
                        }
                    }) { FilesDownloadIcon(); FilesDownloadButtonText() }
                }
            },
            dismissButton = { TextButton(onClick = { open.value = null }) { FilesCloseButtonText() } },
        )
    }
}

/**
 * Joins with exactly one slash whether or not the folder ends in one: "/" and "a" give "/a", and
 * "/home/" and "a" give "/home/a".
 */
private fun childOf(folder: String, name: String) = folder.trimEnd('/') + "/" + name

/** A picked file's display name (else its URI's last segment) and bytes. */
private fun readPicked(ctx: Context, uri: Uri): Pair<String, ByteArray> {
    val resolver = ctx.contentResolver
    // A failed name query is ignored; the name then falls back to the URI's last path segment and
    // then to "file".
    val name = runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment ?: "file"
    // The whole file is read into memory before it is sent.
    return name to resolver.openInputStream(uri)!!.use { it.readBytes() }
}
