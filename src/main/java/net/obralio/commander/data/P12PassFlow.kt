/*
 * Turns each upstream Preferences snapshot into the P12 pass entry, passed through
 * SecretVault.open before it reaches the collector.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

class P12PassFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // One emission per snapshot, with no deduplication, so an unchanged value is emitted
        // again.
        upstream.collect { collector.emit(SecretVault.open(it[Settings.KEY_P12_PASS])) }
    }
}
