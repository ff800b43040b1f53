/*
 * Lets a String? collector take Preferences: each snapshot passed to emit forwards KEY_EMAIL_SIG,
 * or null when absent.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsEmailSignatureCollector(private val downstream: FlowCollector<String?>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[Settings.KEY_EMAIL_SIG])
    }
}
