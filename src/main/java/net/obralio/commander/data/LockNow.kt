/*
 * Removes the unlock deadline that markUnlocked and setAppPin write.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.lockNow() {
    remove(Settings.KEY_APP_UNLOCKED_UNTIL)
}
