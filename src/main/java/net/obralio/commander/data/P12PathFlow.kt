/*
 * Turns each upstream Preferences snapshot into the stored P12 path string, emitting null when the
 * key is absent.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

class P12PathFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // The path is emitted as is and is not checked here, once for each snapshot.
        upstream.collect { collector.emit(it[Settings.KEY_P12_PATH]) }
    }
}
