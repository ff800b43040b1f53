package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.obralio.commander.net.IceCodeClient

/**
 * Click handler that sends project's "path" value to the "open" call on io and hands the response to
 * showSnapshot.
 */
internal class OpenAction(
    private val io: IceCodeClient,
    private val project: JsonObject,
    private val items: SnapshotStateList<AiItem>,
    private val conv: MutableState<String>,
    private val title: MutableState<String>,
    private val mode: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val cursor: MutableState<Int>,
    private val todos: MutableState<List<JsonObject>>,
    private val pending: MutableState<Int>,
    private val phase: MutableState<String>,
    private val scope: CoroutineScope,
    private val err: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        AiScreenAct(scope, err) {
            val input = buildJsonObject {
                // The request key is "project", but the value comes from project's "path" field, so the
                // two names must stay mapped this way.
                put("project", project.str("path"))
            }
            val response = io.call("open", input)
            showSnapshot(items, conv, title, mode, busy, cursor, todos, pending, phase, response)
        }
    }
}
