/*
 * Sets the log-forwarding flag in a preferences edit, always writing a value.
 */
package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences

fun setForwardLogsEdit(v: Boolean, preferences: MutablePreferences) { preferences[Settings.KEY_FORWARD_LOGS] = v }
