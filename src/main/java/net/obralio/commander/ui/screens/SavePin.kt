package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import net.obralio.commander.data.Settings

internal suspend fun savePin(
    settings: Settings,
    a: MutableState<String>,
    busy: MutableState<Boolean>,
    onDone: () -> Unit,
) {
    // Stores a.value as the app PIN, then clears busy before onDone.
    settings.setAppPin(a.value)
    busy.value = false
    onDone()
}
