/*
 * Maps each upstream Preferences snapshot to KEY_SYNCED_VAULT, emitting null when the key is
 * unset; equal consecutive values are emitted again, not deduplicated.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsSyncedVaultFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect { value ->
            collector.emit(value[Settings.KEY_SYNCED_VAULT])
        }
    }
}
