package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences

fun setClientP12Edit(path: String?, password: String?, preferences: MutablePreferences) {
    // A null or blank path removes the key instead of storing an empty path.
    if (path.isNullOrBlank()) preferences.remove(Settings.KEY_P12_PATH) else preferences[Settings.KEY_P12_PATH] = path
    // An empty password is sealed and stored; only null removes it.
    if (password == null) preferences.remove(Settings.KEY_P12_PASS) else preferences[Settings.KEY_P12_PASS] = SecretVault.seal(password)
}
