/*
 * Turns each upstream Preferences snapshot into the stored email entry, emitting null when the key
 * is absent.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

class EmailAddrFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // One emission per snapshot, with no deduplication, so an unchanged value is emitted
        // again.
        upstream.collect { collector.emit(it[Settings.KEY_EMAIL_ADDR]) }
    }
}
