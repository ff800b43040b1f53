/*
 * Stores the email draft JSON in a preferences edit; null or blank input removes it.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences

fun setEmailDraftEdit(json: String?, preferences: MutablePreferences) {
    if (json.isNullOrBlank()) preferences.remove(Settings.KEY_EMAIL_DRAFT) else preferences[Settings.KEY_EMAIL_DRAFT] = json
}
