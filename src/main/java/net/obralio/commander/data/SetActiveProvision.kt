/*
 * Stores the JSON string as given; null, empty or whitespace-only input removes the key instead.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setActiveProvision(json: String?) {
    if (json.isNullOrBlank()) remove(Settings.KEY_ACTIVE_PROVISION) else set(Settings.KEY_ACTIVE_PROVISION, json)
}
