package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * A missing key maps to false, and this default must stay in step with SettingsAllowScreenshotsFlow.
 */
class SettingsAllowScreenshotsCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[Settings.KEY_ALLOW_SCREENSHOTS] ?: false)
    }
}
