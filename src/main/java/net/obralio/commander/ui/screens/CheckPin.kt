package net.obralio.commander.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import net.obralio.commander.CommanderApp
import net.obralio.commander.data.Settings
import kotlin.math.min

/**
 * Every exit path resets busy to false, so the button leaves its checking state.
 */
internal suspend fun checkPin(
    settings: Settings,
    pin: MutableState<String>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
    onUnlocked: () -> Unit,
    ctx: Context,
) {
    if (settings.verifyPin(pin.value)) {
        // Correct PIN — reset the counter, mark unlocked, and proceed.
        settings.clearPinFailures()
        settings.markUnlocked()
        onUnlocked()
        busy.value = false
        return
    }

    val failures = settings.recordPinFailure()
    if (failures >= Settings.PIN_MAX_FAILURES) {
        // Ten wrong unlock guesses erase the stored credentials and the PIN.
        settings.wipeCredentials()
        CommanderApp.instance.relay.invalidate()
        settings.setAppPin(null)
        settings.clearPinFailures()
        Toast.makeText(
            ctx,
            "Too many incorrect PINs — stored credentials were erased. Pair this phone again.",
            Toast.LENGTH_LONG,
        ).show()
        // The wipe path still calls onUnlocked, with the app PIN now cleared.
        onUnlocked()
        pin.value = ""
        busy.value = false
        return
    }

    // Throttle: each wrong attempt waits longer, capped at 5 s, before the
    // field is live again.
    delay(min(failures * 500L, 5_000L))

    // After 3 failures the wait was 1.5 s and this reads "7 tries left".
    err.value =
        "Incorrect PIN. ${Settings.PIN_MAX_FAILURES - failures} " +
        "${if (Settings.PIN_MAX_FAILURES - failures == 1) "try" else "tries"} left " +
        "before stored credentials are erased."
    pin.value = ""
    busy.value = false
}
