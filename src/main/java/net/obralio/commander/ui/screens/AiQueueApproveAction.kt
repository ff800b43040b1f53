/*
 * Approve click for a queued AI request: it hands act a suspending block that posts the approve
 * decision with the note and returns a confirmation string.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject

internal class AiQueueApproveAction(private val act: (suspend () -> String) -> Unit, private val r: JsonObject, private val note: MutableState<String>) : () -> Unit {
    override fun invoke() {
        act {
            relay.admin(
                "POST", "ai-queue/" + jsonString(r, "id"),
                body = jsonOf("decision" to "approve", "note" to aiQueueNote(note)),
            ); "Approved — the AI server will answer it shortly."
        }
    }
}
