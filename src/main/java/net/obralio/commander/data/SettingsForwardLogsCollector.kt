/*
 * Takes Preferences snapshots and forwards the KEY_FORWARD_LOGS flag to a Boolean collector, one
 * emission per snapshot, suspending until the downstream collector returns.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * A missing key defaults to false, matching SettingsForwardLogsFlow.
 */
class SettingsForwardLogsCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[Settings.KEY_FORWARD_LOGS] ?: false)
    }
}
