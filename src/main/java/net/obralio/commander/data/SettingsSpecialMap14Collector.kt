package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * A missing key maps to false, and this default must stay in step with SettingsSpecialMap14.
 */
class SettingsSpecialMap14Collector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[Settings.KEY_ALLOW_SCREENSHOTS] ?: false)
    }
}
