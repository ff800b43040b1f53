/*
 * Approves or denies a pending sign-in from this phone. The relay's challenge details are fetched
 * in an effect keyed on the challenge id and a retry counter, then the description and number code
 * are shown. The Approve button hands off to submitApproval, and signAndSubmit signs "<challenge
 * id>:<number code>" behind the unlock prompt and sends the signature. Deny calls denyChallenge. A
 * busy flag disables both buttons during an approval, and the done flag replaces the whole screen
 * with a single Done button.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import kotlinx.coroutines.launch
import net.obralio.commander.CommanderApp
import net.obralio.commander.auth.KeystoreAuth
import net.obralio.commander.net.RelayClient

internal fun isBusy(state: MutableState<Boolean>): Boolean = state.value

internal fun setDone(state: MutableState<Boolean>, v: Boolean) { state.value = v }

/**
 * Error state is nullable: null hides the error line, and this setter only ever stores text.
 */
internal fun setErr(state: MutableState<String?>, v: String) { state.value = v }

/**
 * Signs "<challenge id>:<number code>" with the sign-in key behind the unlock prompt and sends it:
 * true or false is the relay's verdict; null when nothing was sent, with the reason in [err] (a key
 * that can't sign also marks the phone not enrolled, so the screen offers set-up).
 */
internal suspend fun signAndSubmit(
    activity: FragmentActivity,
    err: MutableState<String?>,
    details: MutableState<RelayClient.ChallengeDetails?>,
    enrolled: MutableState<Boolean>,
    challengeId: String,
    numberCode: String,
): Boolean? {
    // The challenge id and number code are joined with a colon; for example, id "c1" with code
    // "42" signs "c1:42". The description, when known, becomes the prompt's subtitle.
    val signature = try {
        KeystoreAuth.signApproval(activity, "$challengeId:$numberCode", subtitle = details.value?.description)
    } catch (e: KeystoreAuth.SignUnavailable) {
        // Setting enrolled to false makes the screen show the no-key card and hide the Approve
        // button.
        enrolled.value = false
        setErr(err, e.message ?: "This phone has no sign-in key yet.")
        return null
    }
    // A null signature means the prompt produced none. The reason shown is
    // KeystoreAuth.lastSignError when set, otherwise a cancellation message.
    if (signature == null) {
        setErr(err, KeystoreAuth.lastSignError ?: "Cancelled: the sign-in was not approved.")
        return null
    }
    return try {
        // The relay's boolean is returned as is. Any exception thrown by the call becomes null,
        // with its message or class name in err.
        CommanderApp.instance.relay.authRespondChallenge(challengeId, signature, numberCode)
    } catch (e: Exception) {
        setErr(err, e.message ?: e.javaClass.simpleName)
        null
    }
}

/** A sign-in waiting for this phone: its number code, then approve (behind the unlock prompt) or deny. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ApproveScreen(nav: NavController, challengeId: String) {
    // The cast requires the screen to be hosted in a FragmentActivity, which the signing prompt
    // takes.
    val activity = LocalContext.current as FragmentActivity
    val scope = rememberCoroutineScope()
    val details = remember { mutableStateOf<RelayClient.ChallengeDetails?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    // Enrolment is read once, on first composition; later changes come only through writes to this
    // state.
    val enrolled = remember { mutableStateOf(KeystoreAuth.isEnrolled) }
    val busy = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf(false) }
    val attempt = remember { mutableIntStateOf(0) }
    // The effect refetches whenever attempt changes, which is how Try again works. The old error
    // is cleared first, but old details stay on screen until new ones arrive.
    LaunchedEffect(challengeId, attempt.intValue) {
        err.value = null
        try {
            details.value = CommanderApp.instance.relay.authChallenge(challengeId)
        } catch (e: Exception) {
            setErr(err, e.message ?: e.javaClass.simpleName)
        }
    }
    // Once done is set, the rest of this function is skipped and only the Done screen is drawn.
    if (done.value) {
        Scaffold(topBar = EnrollAuthApproveSlots.approvedTopBar) { pad ->
            Column(Modifier.padding(pad).padding(16.dp)) { Button(onClick = { nav.popBackStack() }, content = EnrollAuthApproveSlots.approvedDoneLabel) }
        }
        return
    }
    Scaffold(topBar = {
        TopAppBar(title = EnrollAuthApproveSlots.signInRequestTitle, navigationIcon = { IconButton(onClick = { nav.popBackStack() }, content = EnrollAuthApproveSlots.approveCloseIcon) })
    }) { pad ->
        Column(Modifier.padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val d = details.value
            if (d != null) {
                d.description?.let { Text(it) }
                Text(d.numberCode, style = MaterialTheme.typography.displayMedium, fontFamily = Mono)
            }
            err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (!enrolled.value) Card { ApproveNoKeyCardContent(nav).invoke(this) }
            // Without details there are no buttons. A failed fetch offers Try again, and while the
            // fetch is still running nothing is shown below the title.
            if (d != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (enrolled.value) {
                        // Busy is set and the error cleared before launching, so both buttons are
                        // disabled while this approval runs.
                        Button(onClick = {
                            setBusy(busy, true)
                            err.value = null
                            scope.launch { submitApproval(d, activity, err, details, enrolled, challengeId, busy, done) }
                        }, enabled = !isBusy(busy)) { ApproveButtonLabel(busy).invoke(this) }
                    }
                    // Deny does not set busy. On failure the message goes to the error line and
                    // the screen stays open.
                    OutlinedButton(onClick = {
                        scope.launch {
                            try {
                                denyChallenge(nav, challengeId)
                            } catch (e: Exception) {
                                setErr(err, e.message ?: e.javaClass.simpleName)
                            }
                        }
                    }, enabled = !isBusy(busy), content = EnrollAuthApproveSlots.denyLabel)
                }
            } else if (err.value != null) {
                // Incrementing the counter restarts the fetch effect.
                OutlinedButton(onClick = { attempt.intValue++ }, content = TryAgainOutlinedButton)
            }
        }
    }
}
