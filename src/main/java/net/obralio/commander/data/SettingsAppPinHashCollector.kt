/*
 * Wraps a String collector so it accepts Preferences snapshots, passing on each one's app PIN
 * hash, or null when unset.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsAppPinHashCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[Settings.KEY_APP_PIN_HASH])
    }
}
