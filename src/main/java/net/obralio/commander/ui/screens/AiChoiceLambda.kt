package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.obralio.commander.net.IceCodeClient

// Sends the user's answer to a pending request of the conversation.
internal class AiChoiceLambda(
    private val io: IceCodeClient,
    private val conv: MutableState<String>,
    private val scope: CoroutineScope,
    private val err: MutableState<String>
) : (String, String) -> Unit {
    /**
     * conv is passed as state, so send reads its value at call time, not construction.
     */
    override fun invoke(reqId: String, answer: String) {
        AiScreenAct(scope, err) { send(io, reqId, answer, conv) }
    }
}
