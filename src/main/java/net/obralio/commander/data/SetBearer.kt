/*
 * Stores the bearer only after SecretVault.seal; null or blank input removes the key.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setBearer(value: String?) {
    if (value.isNullOrBlank()) remove(Settings.KEY_BEARER) else set(Settings.KEY_BEARER, SecretVault.seal(value))
}
