/*
 * Maps each upstream Preferences snapshot to its KEY_EMAIL_SIG string, emitting null when unset;
 * equal consecutive values are emitted again rather than filtered out.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsEmailSignatureFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { value ->
            collector.emit(value[Settings.KEY_EMAIL_SIG])
        }
    }
}
