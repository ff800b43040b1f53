/*
 * Stores the screenshot flag; false is written as a value, not removed.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAllowScreenshots(value: Boolean) {
    set(Settings.KEY_ALLOW_SCREENSHOTS, value)
}
