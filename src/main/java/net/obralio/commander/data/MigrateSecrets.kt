/*
 * Applies each key update in list order, removing the key when its value is null; with duplicate
 * keys, the last pair wins.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun MutablePreferences.migrateSecrets(work: List<Pair<Preferences.Key<String>, String?>>) {
    for ((key, sealed) in work) {
        if (sealed == null) remove(key) else set(key, sealed)
    }
}
