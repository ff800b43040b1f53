/*
 * Submits the entered answers to unlock and puts any failure message in err. It then clears the
 * answers and the busy flag whether or not the call succeeded.
 */
package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun unlockGate(
    answers: MutableState<Map<String, String>>,
    err: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        relay.adminUnlock(answers.value)
    } catch (e: Exception) {
        err.value = e.message ?: "Failed"
    }
    answers.value = emptyMap(); busy.value = false
}
