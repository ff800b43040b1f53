/*
 * Emits KEY_APP_UNLOCKED_UNTIL from each upstream Preferences snapshot as a Long?, passing null
 * through when the key is absent rather than substituting a default.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsAppUnlockedUntilFlow(private val upstream: Flow<Preferences>) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        upstream.collect { value ->
            collector.emit(value[Settings.KEY_APP_UNLOCKED_UNTIL])
        }
    }
}
