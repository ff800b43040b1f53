/*
 * Maps each upstream Preferences snapshot to the KEY_ALLOW_SCREENSHOTS flag, emitting false when
 * the key is absent, so collectors never receive null.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsAllowScreenshotsFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { value ->
            collector.emit(value[Settings.KEY_ALLOW_SCREENSHOTS] ?: false)
        }
    }
}
