/*
 * Adds one to the stored PIN failure count, treating a missing count as zero, and returns the new
 * count through n.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

internal fun MutablePreferences.recordPinFailure(n: Ref.IntRef) {
   n.element = (this[Settings.KEY_PIN_FAILURES] ?: 0) + 1
   set(Settings.KEY_PIN_FAILURES, n.element)
}
