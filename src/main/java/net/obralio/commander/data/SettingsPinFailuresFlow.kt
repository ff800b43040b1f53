/*
 * Emits KEY_PIN_FAILURES from each upstream Preferences snapshot as an Int, with 0 when the key is
 * absent, so collectors never see null.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsPinFailuresFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect { value ->
            collector.emit(value[Settings.KEY_PIN_FAILURES] ?: 0)
        }
    }
}
