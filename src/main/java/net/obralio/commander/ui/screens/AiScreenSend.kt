/*
 * Sends the user's text to the client's send call, along with the current conversation and mode.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.obralio.commander.net.IceCodeClient

/** `send` call carrying the text and the currently-selected `mode`. */
suspend fun sendText(
    client: IceCodeClient,
    text: String,
    convState: MutableState<String>,
    modeState: MutableState<String>,
) {
    val params = buildJsonObject {
        // A null conversation becomes an empty string, as in sendModeCall.
        put("conv", readConv(convState) ?: "")
        put("text", text)
        // The mode comes from modeState, which sendModeCall updates after a successful call.
        put("mode", readMode(modeState))
    }
    client.call("send", params)
}
