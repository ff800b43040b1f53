package net.obralio.commander.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import net.obralio.commander.net.IceCodeClient

/** Home row for this computer. */
internal class ThisComputerItem(
    private val io: IceCodeClient,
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
) {
    /**
     * Each tap builds a new AiConvAction from the shared screen state, so every run starts from
     * whatever that state holds at tap time.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        val computerIcon = Icons.Default.Computer
        // The subtitle is display text only.
        HomeRow(computerIcon, "This computer", "Check, explain and fix things — never changes the system") {
            // Runs under the same scope and error state as the watch and open actions.
            AiScreenAct(scope, errDelegate, AiConvAction(io, items, convDelegate, titleDelegate, modeDelegate, busyDelegate, cursorDelegate, todosDelegate, nDelegate, phaseDelegate))
        }
    }
}
