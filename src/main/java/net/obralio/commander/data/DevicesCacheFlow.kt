/*
 * Turns each upstream Preferences snapshot into the stored devices-cache string as is, emitting
 * null when the key is absent.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collect

class DevicesCacheFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // The string is not parsed here, and it is emitted again on every snapshot.
        upstream.collect { collector.emit(it[Settings.KEY_DEVICES_CACHE]) }
    }
}
