package net.obralio.commander.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import net.obralio.commander.net.IceCodeClient

/**
 * Draws one project row that starts a new conversation. Every element of projects must be a
 * JsonObject.
 */
class AiProjectRow(
    private val projects: List<JsonObject>,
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
    private val err: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index past the end of projects throws IndexOutOfBoundsException.
        val project = projects[index]
        // The label is the project's name field; the subtitle text is fixed.
        HomeRow(Icons.Default.Folder, project.str("name"), "New conversation", { openNew(io, project, phase, items, conv, title, mode, busy, cursor, todos, pending, scope, err) })
    }
}
