package net.obralio.commander.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import net.obralio.commander.net.IceCodeClient

/**
 * Draws one project row that starts a new conversation. Every element of items must be a
 * JsonObject.
 */
class AiLazyNewSessionLambda8(
    private val items: List<Any>,
    private val io: IceCodeClient,
    private val sessionList: SnapshotStateList<JsonObject>,
    private val convId: MutableState<String?>,
    private val title: MutableState<String?>,
    private val mode: MutableState<String>,
    private val busy: MutableState<String>,
    private val cursor: MutableState<Int>,
    private val pendingTodos: MutableState<List<JsonObject>>,
    private val pending: MutableState<Int>,
    private val phase: MutableState<Phase>,
    private val scope: CoroutineScope,
    private val err: MutableState<String?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Skip the item when neither the scope nor the index changed.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = changed or if (composer.changed(itemScope)) 4 else 2
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skipping needs both the masked value and a composer that allows skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Any element that is not a JsonObject makes this cast throw.
            val session = items[index] as JsonObject
            composer.startReplaceGroup(854875844)
            // The subtitle is fixed. A tap calls openNew with this project object and the shared
            // state holders.
            HomeRow(Icons.Default.Folder, session.str("name"), "New conversation", { openNew(io, session, phase, sessionList, convId, title, mode, busy, cursor, pendingTodos, pending, scope, err) }, composer, 384)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
