/*
 * A click handler that writes the value of s(c, "id") into the shared open state.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class ComputersTabOpen(
    private val c: JsonObject,
    private val open: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        open.value = s(c, "id")
    }
}
