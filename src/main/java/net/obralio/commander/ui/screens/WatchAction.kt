package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.obralio.commander.net.IceCodeClient

/**
 * Click handler that sends c's "conv" value to the "watch" call on io and hands the response to
 * showSnapshot, which updates the shared screen state.
 */
internal class WatchAction(
    private val io: IceCodeClient,
    private val c: JsonObject,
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
            val obj = this.c
            val input = buildJsonObject {
                // Only the "conv" value is sent; other fields of c do not reach the request.
                this.put("conv", obj.str("conv"))
            }
            val response = this.io.call("watch", input)
            showSnapshot(items, convDelegate, titleDelegate, modeDelegate, busyDelegate, cursorDelegate, todosDelegate, nDelegate, phaseDelegate, response)
        }
    }
}
