/*
 * Asks for a performance profile switch and reports each stage through snack. The loading flag is
 * raised only around that call; on an ok reply, loadSoftwareStatus re-reads the software status
 * with the same scope, call and state.
 */
package net.obralio.commander.ui.screens

import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.Ops

/** Set the performance profile to [key], then re-load the software status on success. */
suspend fun applyProfile(
    key: String,
    snack: (String) -> Unit,
    call: suspend (Envelope) -> EnvelopeReply?,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    current: androidx.compose.runtime.MutableState<String>,
) {
    snack("Applying $key profile…")
    loading.value = true
    val reply = call(Ops.profileSet(key))
    // The flag is cleared before the reply is checked, so it drops on success and failure alike.
    loading.value = false
    if (reply?.ok == true) {
        snack("Profile set to $key")
        loadSoftwareStatus(scope, call, snack, loading, current)
    } else {
        // A null reply, or one with no error, shows as profile.set: ?.
        snack("profile.set: ${reply?.error ?: "?"}")
    }
}
