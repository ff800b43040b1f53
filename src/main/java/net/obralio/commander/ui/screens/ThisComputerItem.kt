/*
 * Draws the home list's "This computer" row and, when it is tapped, starts an AiConvAction through
 * AiScreenAct. The class only carries the shared screen state, coroutine scope and error holder
 * through to that action.
 */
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
) {
    /**
     * Being an extension on LazyItemScope, this can only be called from inside a lazy list's item
     * content.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        HomeRow(Icons.Default.Computer, "This computer", "Check, explain and fix things — never changes the system") {
            // Each tap builds a new AiConvAction with the same state holders that OpenAction and
            // WatchAction pass to showSnapshot.
            AiScreenAct(scope, err, AiConvAction(io, items, conv, title, mode, busy, cursor, todos, pending, phase))
        }
    }
}
