/*
 * Stores the email address as given and the password sealed through SecretVault in a preferences
 * edit; a null or blank value removes its entry.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences

fun setEmailCredentialsEdit(address: String?, password: String?, preferences: MutablePreferences) {
    if (address.isNullOrBlank()) preferences.remove(Settings.KEY_EMAIL_ADDR) else preferences[Settings.KEY_EMAIL_ADDR] = address
    if (password.isNullOrBlank()) preferences.remove(Settings.KEY_EMAIL_PASS) else preferences[Settings.KEY_EMAIL_PASS] = SecretVault.seal(password)
}
