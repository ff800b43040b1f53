package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Maps stored preferences to the relay URL, falling back to the default one. */
class RelayUrlCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Only a missing key gives the built-in default. A stored empty string is emitted
        // unchanged.
        collector.emit(value[Settings.KEY_RELAY_URL] ?: Settings.DEFAULT_RELAY_URL)
    }
}
