/*
 * Removes stored credentials and their dependent cached state from a mutable Preferences instance;
 * every key not listed, including the app PIN hash, stays untouched.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences

class SettingsWipeCredentials {

    /**
     * Only mutates the given instance; the removals are saved when its owner, such as a DataStore
     * edit block, commits it.
     */
    operator fun invoke(preferences: MutablePreferences) {
        preferences.remove(Settings.KEY_BEARER)
        preferences.remove(Settings.KEY_BEARER_ROTATED_AT)
        preferences.remove(Settings.KEY_P12_PATH)
        preferences.remove(Settings.KEY_P12_PASS)
        preferences.remove(Settings.KEY_EMAIL_ADDR)
        preferences.remove(Settings.KEY_EMAIL_PASS)
        preferences.remove(Settings.KEY_EMAIL_DRAFT)
        preferences.remove(Settings.KEY_DEVICES_CACHE)
        preferences.remove(Settings.KEY_ACTIVE_PROVISION)
        preferences.remove(Settings.KEY_APP_UNLOCKED_UNTIL)
        preferences.remove(Settings.KEY_CACHED_ISO_VER)
        preferences.remove(Settings.KEY_CACHED_ISO_FILE)
        preferences.remove(Settings.KEY_CACHED_ISO_SHA)
        preferences.remove(Settings.KEY_CACHED_ISO_SIZE)
    }
}
