package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.obralio.commander.net.IceCodeClient

/**
 * Click handler that sends p's "path" value to the "open" call on io and hands the response to
 * showSnapshot.
 */
internal class OpenAction(
    private val io: IceCodeClient,
    private val p: JsonObject,
    private val items: SnapshotStateList<AiItem>,
    private val convDelegate: MutableState<String>,
    private val titleDelegate: MutableState<String>,
    private val modeDelegate: MutableState<String>,
    private val busyDelegate: MutableState<Boolean>,
    private val cursorDelegate: MutableState<Int>,
    private val todosDelegate: MutableState<List<JsonObject>>,
    private val nDelegate: MutableState<Int>,
    private val phaseDelegate: MutableState<String>,
    private val scope: CoroutineScope,
    private val errDelegate: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        AiScreenAct(scope, errDelegate) {
            val obj = this.p
            val input = buildJsonObject {
                // The request key is "project", but the value comes from p's "path" field, so the
                // two names must stay mapped this way.
                this.put("project", obj.str("path"))
            }
            val response = this.io.call("open", input)
            showSnapshot(items, convDelegate, titleDelegate, modeDelegate, busyDelegate, cursorDelegate, todosDelegate, nDelegate, phaseDelegate, response)
        }
    }
}
