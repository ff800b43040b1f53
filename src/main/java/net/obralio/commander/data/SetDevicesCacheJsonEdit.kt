/*
 * Stores the cached device-list JSON in a preferences edit; null or blank input removes the entry.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences

fun setDevicesCacheJsonEdit(v: String?, preferences: MutablePreferences) {
    if (v.isNullOrBlank()) preferences.remove(Settings.KEY_DEVICES_CACHE) else preferences[Settings.KEY_DEVICES_CACHE] = v
}
