package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Gives the same mapping as SettingsEmailDraftFlow, shaped as a collector.
 */
class SettingsEmailDraftCollector(private val downstream: FlowCollector<String?>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[Settings.KEY_EMAIL_DRAFT])
    }
}
