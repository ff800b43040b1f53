/*
 * Writes the install channel into a preferences edit without checking or trimming it.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences

fun setInstallChannelEdit(v: String, preferences: MutablePreferences) { preferences[Settings.KEY_INSTALL_CHANNEL] = v }
