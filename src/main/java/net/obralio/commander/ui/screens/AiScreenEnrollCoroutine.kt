/*
 * Enrolls the device under its model name. It then either loads home at once or shows a code and
 * polls until the enrolment is allowed, denied or expired. Each outcome ends by setting phase,
 * either directly or through loadHome or showSnapshot.
 */
package net.obralio.commander.ui.screens

import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.obralio.commander.net.IceCodeClient

suspend fun enrollAndWait(
    io: IceCodeClient,
    running: MutableState<List<JsonObject>>,
    projects: MutableState<List<JsonObject>>,
    phase: MutableState<String>,
    code: MutableState<String>,
    computer: Boolean,
    items: SnapshotStateList<AiItem>,
    conv: MutableState<String>,
    title: MutableState<String>,
    mode: MutableState<String>,
    busy: MutableState<Boolean>,
    cursor: MutableState<Int>,
    todos: MutableState<List<JsonObject>>,
    pending: MutableState<Int>,
    message: MutableState<String>,
) {
    val e = io.enroll(Build.MODEL ?: "Phone")
    // Immediate approval skips polling and always goes home, even when computer is true.
    if (e.str("state") == "allowed") { loadHome(io, running, projects, phase); return }
    // The enrolment code is stored for display while phase is "waiting".
    code.value = e.str("code"); phase.value = "waiting"
    val id = e.str("enroll_id")
    // Poll the enrolment status every 2 s, giving up after 300 attempts.
    repeat(300) {
        delay(2000)
        // Any other status keeps polling. After 300 tries (about 10 minutes) the function returns
        // with phase still "waiting".
        when (io.enrollStatus(id)) {
            "allowed" -> { if (computer) showSnapshot(items, conv, title, mode, busy, cursor, todos, pending, phase, io.call("open", buildJsonObject { put("scope", "computer") })) else loadHome(io, running, projects, phase); return }
            "denied" -> { message.value = "The computer said no."; phase.value = "message"; return }
            "expired" -> { message.value = "The request expired — try again."; phase.value = "message"; return }
        }
    }
}
