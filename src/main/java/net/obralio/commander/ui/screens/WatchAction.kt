package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.obralio.commander.net.IceCodeClient

/**
 * Click handler that sends session's "conv" value to the "watch" call on io and hands the response to
 * showSnapshot, which updates the shared screen state.
 */
internal class WatchAction(
    private val io: IceCodeClient,
    private val session: JsonObject,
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
                // Only the "conv" value is sent; other fields of session do not reach the request.
                put("conv", session.str("conv"))
            }
            val response = io.call("watch", input)
            showSnapshot(items, conv, title, mode, busy, cursor, todos, pending, phase, response)
        }
    }
}
