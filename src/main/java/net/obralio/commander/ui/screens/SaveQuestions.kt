/*
 * Saves the question rows with each first value trimmed. It calls onSaved only when the save
 * succeeds and otherwise puts the error text in err, clearing busy in both cases.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun saveQuestions(
    onSaved: () -> Unit,
    rows: MutableState<List<Pair<String, String>>>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        relay.adminSetQuestions(rows.value.map { it.first.trim() to it.second })
        onSaved()
    } catch (e: Exception) {
        err.value = e.message ?: "Couldn't save"
    }
    busy.value = false
}
