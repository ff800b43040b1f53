/*
 * Lets a Long? collector take Preferences: each snapshot passed to emit forwards
 * KEY_APP_UNLOCKED_UNTIL, or null when absent.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsAppUnlockedUntilCollector(private val downstream: FlowCollector<Long?>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[Settings.KEY_APP_UNLOCKED_UNTIL])
    }
}
