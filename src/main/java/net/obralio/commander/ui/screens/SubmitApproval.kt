package net.obralio.commander.ui.screens

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import net.obralio.commander.net.RelayClient

/** Run signAndSubmit on the already-bound details and record the outcome. */
internal suspend fun submitApproval(
    d: RelayClient.ChallengeDetails,
    activity: FragmentActivity,
    err: MutableState<String?>,
    details: MutableState<RelayClient.ChallengeDetails?>,
    enrolled: MutableState<Boolean>,
    challengeId: String,
    busy: MutableState<Boolean>,
    done: MutableState<Boolean>,
) {
    // The number code comes from d, the details passed in, not from the details state that
    // signAndSubmit may update.
    val ok = signAndSubmit(activity, err, details, enrolled, challengeId, d.numberCode)
    // Busy is cleared before the outcome is recorded. A result other than true or false changes
    // neither done nor err.
    setBusy(busy, false)
    when (ok) {
        true -> setDone(done, true)
        false -> setErr(err, "Server rejected the response.")
        else -> {
        }
    }
}
