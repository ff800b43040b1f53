/*
 * Maps each upstream Preferences snapshot to the install channel, so collectors receive a non-null
 * String on every emission.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

/** Install channel, defaulting to `stable` when nothing has been stored. */
class InstallChannelFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // The fallback covers only an absent key; any stored value is emitted as is.
        upstream.collect { prefs ->
            collector.emit(prefs[Settings.KEY_INSTALL_CHANNEL] ?: Settings.DEFAULT_INSTALL_CHANNEL)
        }
    }
}
