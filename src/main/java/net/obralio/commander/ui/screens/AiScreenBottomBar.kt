/*
 * Renders the AI screen's bottom bar: a scrollable row of mode chips above a message field with a
 * send button. The caller owns all the state it reads and writes. Both the chips and the send
 * button hand their action to AiScreenAct together with the coroutine scope and the error state. A
 * chip passes modeSwitchAction for its key, and the send button passes sendMessageAction with the
 * trimmed input.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.obralio.commander.net.IceCodeClient

class AiScreenBottomBar(
    private val mode: MutableState<String>,
    private val io: IceCodeClient,
    private val conv: MutableState<String>,
    private val scope: CoroutineScope,
    private val err: MutableState<String>,
    private val input: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    /** Mode chips and the message input row. */
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth().padding(8.dp)) {
            // Horizontal scrolling keeps every chip reachable when the bar is narrower than the
            // row.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The keys are compared with mode.value and passed on, while the labels are only
                // shown. For example, if mode.value is "plan", only the third chip is selected,
                // and a value matching no key selects none.
                val modes = listOf("ask" to "Ask first", "auto-edit" to "Auto-edit", "plan" to "Plan first")
                for ((key, label) in modes)
                    FilterChip(
                        selected = mode.value == key,
                        onClick = { AiScreenAct(scope, err, modeSwitchAction(io, key, conv, mode)) },
                        label = { AiScreenLabel(label) },
                        modifier = Modifier.padding(end = 6.dp),
                    )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the field whatever width the send button leaves.
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { AiScreenBusyHint(busy) },
                    maxLines = 5,
                )
                // Whitespace-only input such as "  " disables sending.
                val canSend = input.value.isNotBlank()
                // The trimmed text is captured in t before the field is cleared, so the message
                // still holds the typed text.
                IconButton(
                    onClick = {
                        val t = input.value.trim()
                        input.value = ""
                        AiScreenAct(scope, err, sendMessageAction(io, t, conv, mode))
                    },
                    enabled = canSend,
                ) { AiScreenSendIcon() }
            }
        }
    }
}
