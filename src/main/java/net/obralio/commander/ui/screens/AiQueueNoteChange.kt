/*
 * Text-change callback that writes each edit into the shared note state.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState

internal class AiQueueNoteChange(private val note: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) { setAiQueueNote(note, text) }
}
