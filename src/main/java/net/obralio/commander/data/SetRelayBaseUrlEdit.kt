/*
 * Writes the given relay URL into a preferences edit exactly as passed.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences

fun setRelayBaseUrlEdit(clean: String, preferences: MutablePreferences) { preferences[Settings.KEY_RELAY_URL] = clean }
