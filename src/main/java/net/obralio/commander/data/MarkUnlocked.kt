/*
 * Stores an unlock deadline equal to the current wall-clock time plus Settings.UNLOCK_DURATION_MS.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.markUnlocked() {
    set(
        Settings.KEY_APP_UNLOCKED_UNTIL,
        System.currentTimeMillis() + Settings.UNLOCK_DURATION_MS,
    )
}
