/*
 * Sends a mode call for the current conversation, then records the chosen mode locally.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.obralio.commander.net.IceCodeClient

/** `mode` call for a selected mode. */
suspend fun sendModeCall(
    client: IceCodeClient,
    selectedMode: String,
    convState: MutableState<String>,
    modeState: MutableState<String>,
) {
    val params = buildJsonObject {
        // A null conversation becomes an empty string.
        put("conv", readConv(convState) ?: "")
        put("mode", selectedMode)
    }
    client.call("mode", params)
    // Runs only after call returns, so if call throws, modeState stays unchanged.
    setMode(modeState, selectedMode)
}
