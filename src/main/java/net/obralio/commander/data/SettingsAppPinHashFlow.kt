/*
 * Derives a cold flow of the app PIN hash: collecting it collects the upstream Preferences through
 * SettingsAppPinHashCollector, one hash per snapshot.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsAppPinHashFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {

    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(SettingsAppPinHashCollector(collector))
    }
}
