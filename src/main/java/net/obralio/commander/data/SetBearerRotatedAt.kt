/*
 * Stores millis unchanged as the bearer rotation time, with no range check.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setBearerRotatedAt(millis: Long) {
    set(Settings.KEY_BEARER_ROTATED_AT, millis)
}
