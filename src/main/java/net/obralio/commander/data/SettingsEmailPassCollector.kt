package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsEmailPassCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {

    // The stored password is sealed; emit it opened.
    override suspend fun emit(value: Preferences) {
        // A missing key passes null to SecretVault.open, whose result is emitted unchanged.
        collector.emit(SecretVault.open(value[Settings.KEY_EMAIL_PASS]))
    }
}
