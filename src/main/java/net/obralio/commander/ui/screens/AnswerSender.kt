package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.obralio.commander.net.IceCodeClient

internal class AnswerSender(
    private val io: IceCodeClient,
    private val reqId: String,
    private val answer: String,
    private val conv: MutableState<String>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // conv is read at send time, not at construction, so the answer goes to the
        // conversation current when it runs.
        val input = buildJsonObject {
            put("conv", conv.value)
            put("req_id", reqId)
            put("answer", answer)
        }
        // The reply of this call is not used.
        io.call("answer", input)
    }
}
