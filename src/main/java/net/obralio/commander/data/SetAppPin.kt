package net.obralio.commander.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAppPin(pin: String?) {
    // A null or blank PIN removes both the hash and any unlock expiry.
    if (pin.isNullOrBlank()) {
        remove(Settings.KEY_APP_PIN_HASH)
        remove(Settings.KEY_APP_UNLOCKED_UNTIL)
    } else {
        set(Settings.KEY_APP_PIN_HASH, Settings.hashPin(pin))
        // Setting (or changing) the PIN also unlocks the app right away.
        set(Settings.KEY_APP_UNLOCKED_UNTIL, System.currentTimeMillis() + Settings.UNLOCK_DURATION_MS)
    }
}
