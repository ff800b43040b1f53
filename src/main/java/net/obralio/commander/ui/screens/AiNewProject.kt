/*
 * Reads the entered name and description, asks the service for a new project with planning on, and
 * passes the reply and every screen state holder to showSnapshot.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.obralio.commander.net.IceCodeClient

/** `new_project` — creates a project from the entered name and description, then shows its snapshot. */
internal suspend fun newProjectAndShow(
    io: IceCodeClient,
    name: MutableState<String>,
    desc: MutableState<String>,
    items: SnapshotStateList<AiItem>,
    conv: MutableState<String>,
    title: MutableState<String>,
    mode: MutableState<String>,
    busy: MutableState<Boolean>,
    cursor: MutableState<Int>,
    todos: MutableState<List<JsonObject>>,
    pending: MutableState<Int>,
    phase: MutableState<String>,
) {
    // Suspends until the service replies, and the reply is passed on unchanged as the snapshot.
    val snap = io.call(
        "new_project",
        buildJsonObject {
            // Both values are read once when the request is built, so later edits are not sent.
            put("name", name.value)
            put("description", desc.value)
            // Always true, since no parameter controls it.
            put("plan", true)
        },
    )
    showSnapshot(items, conv, title, mode, busy, cursor, todos, pending, phase, snap)
}
