/*
 * Reads KEY_FORWARD_LOGS from every upstream Preferences snapshot and emits it as a non-null
 * Boolean, treating an absent key as false.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsForwardLogsFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { value ->
            collector.emit(value[Settings.KEY_FORWARD_LOGS] ?: false)
        }
    }
}
