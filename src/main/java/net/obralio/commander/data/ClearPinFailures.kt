/*
 * Removes the PIN failure count, so recordPinFailure's next count starts again from one.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.clearPinFailures() {
    remove(Settings.KEY_PIN_FAILURES)
}
