/*
 * Stores the default device ID in a preferences edit; null or blank input removes the entry.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences

fun setDefaultDeviceIdEdit(v: String?, preferences: MutablePreferences) {
    if (v.isNullOrBlank()) preferences.remove(Settings.KEY_DEFAULT_DEVICE) else preferences[Settings.KEY_DEFAULT_DEVICE] = v
}
