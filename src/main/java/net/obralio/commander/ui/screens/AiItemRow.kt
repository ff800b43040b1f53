/*
 * Renders one conversation item by lazy-list index through AiLine, sending answers to pending
 * requests back through the shared client and conversation state.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.obralio.commander.net.IceCodeClient

class AiItemRow(
    private val items: List<AiItem>,
    private val io: IceCodeClient,
    private val conv: MutableState<String>,
    private val scope: CoroutineScope,
    private val err: MutableState<String>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // A new answer callback is built each time this row composes.
        AiLine(item, AiChoiceLambda(io, conv, scope, err))
    }
}
