/*
 * Renders one saved session of a lazy list as a home row whose click reopens it through
 * openSession. The click hands openSession the client, the session object and every shared screen
 * state.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import net.obralio.commander.net.IceCodeClient

/**
 * Draws one existing-session row. Every element of sessions must be a JsonObject.
 */
class AiSessionRow(
    private val sessions: List<JsonObject>,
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
        val session = sessions[index]
        // A blank title falls back to the last path segment of project, so project "a/b/app" shows
        // "app". The subtitle starts with that same segment, adds " · working" when busy is the
        // string "true", and adds " · waiting for you" when pending parses to a number above zero;
        // a non-numeric pending counts as 0.
        HomeRow(Icons.Default.PlayArrow, session.str("title").takeIf { it.isNotBlank() } ?: session.str("project").substringAfterLast('/'), session.str("project").substringAfterLast('/') + (if (session.str("busy") == "true") " · working" else "") + (if ((session.str("pending").toIntOrNull() ?: 0) > 0) " · waiting for you" else ""), { openSession(io, session, phase, items, conv, title, mode, busy, cursor, todos, pending, scope, err) })
    }
}
