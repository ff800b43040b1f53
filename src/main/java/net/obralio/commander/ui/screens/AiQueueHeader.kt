/*
 * Header for the AI queue list; its title switches on whether pending is empty, so zero items
 * gives the nothing-waiting text.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonObject

internal class AiQueueHeader(private val pending: List<JsonObject>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(
            if (pending.isEmpty()) "Nothing waiting for you." else "Waiting for you",
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
