/*
 * Derives a cold flow of the email password: collecting it collects the upstream Preferences,
 * passing each snapshot through SettingsEmailPassCollector.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsEmailPassFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String?> {

    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(SettingsEmailPassCollector(collector))
    }
}
