/*
 * Stores the email signature in a preferences edit; null or blank input removes it.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences

fun setEmailSignatureEdit(v: String?, preferences: MutablePreferences) {
    if (v.isNullOrBlank()) preferences.remove(Settings.KEY_EMAIL_SIG) else preferences[Settings.KEY_EMAIL_SIG] = v
}
