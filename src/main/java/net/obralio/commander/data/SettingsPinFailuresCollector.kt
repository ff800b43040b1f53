package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * An absent key emits 0, the same default as SettingsPinFailuresFlow.
 */
class SettingsPinFailuresCollector(private val downstream: FlowCollector<Int>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[Settings.KEY_PIN_FAILURES] ?: 0)
    }
}
