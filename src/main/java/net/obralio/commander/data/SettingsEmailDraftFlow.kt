/*
 * Maps each upstream Preferences snapshot to its KEY_EMAIL_DRAFT string, emitting null when unset;
 * collection lasts until the upstream flow completes or is cancelled.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsEmailDraftFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { value ->
            collector.emit(value[Settings.KEY_EMAIL_DRAFT])
        }
    }
}
