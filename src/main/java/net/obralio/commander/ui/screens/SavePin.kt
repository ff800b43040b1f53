package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import net.obralio.commander.data.Settings

internal suspend fun savePin(
    settings: Settings,
    pin: MutableState<String>,
    busy: MutableState<Boolean>,
    onDone: () -> Unit,
) {
    // Stores pin.value as the app PIN, then clears busy before onDone.
    settings.setAppPin(pin.value)
    busy.value = false
    onDone()
}
