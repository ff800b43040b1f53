/*
 * Enrolls this phone for sign-in approval and shows a form until the enrollment succeeds. The
 * button marks the screen busy, asks the relay for a challenge, builds the enrollment material on
 * the Default dispatcher and passes it with the label state to enrollUpgrade. Success sets done,
 * which swaps the form for a confirmation with a button that goes back. Any exception shows its
 * message, and busy is cleared on both paths.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.obralio.commander.CommanderApp

/**
 * Reads the label state's value at the moment of the call, not the value it had when the screen
 * was composed.
 */
internal fun getLabelText(label: MutableState<String>): String = label.value

/**
 * Sets up this phone to approve sign-ins: a key made for the relay's attestation challenge, sent with
 * its attestation chain under the device label.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EnrollAuthScreen(nav: NavController) {
    val label = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // done is never set back to false, so once enrollment succeeds this screen instance shows only
    // the confirmation.
    if (done.value) {
        Scaffold(topBar = EnrollAuthApproveSlots.commanderTopBar) { pad ->
            Column(Modifier.padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                EnrollAuthKeyReadyText()
                Button(onClick = { nav.popBackStack() }, content = EnrollAuthApproveSlots.enrollDoneLabel)
            }
        }
        return
    }
    Scaffold(topBar = {
        TopAppBar(title = EnrollAuthApproveSlots.enrollTitle, navigationIcon = { IconButton(onClick = { nav.popBackStack() }, content = EnrollAuthApproveSlots.enrollCloseIcon) })
    }) { pad ->
        Column(Modifier.padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            OutlinedTextField(label.value, { label.value = it }, Modifier.fillMaxWidth(), label = EnrollAuthApproveSlots.deviceLabelFieldLabel, singleLine = true)
            err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // busy is set and the old error cleared before the coroutine starts, so the disabled
            // button blocks a second run while this one is in flight.
            Button(onClick = {
                setBusy(busy, true)
                err.value = null
                scope.launch {
                    try {
                        val challenge = CommanderApp.instance.relay.authEnrollChallenge()
                        // Building the key material is CPU work, kept off the main thread.
                        val em = withContext(Dispatchers.Default) { generateEnrollmentMaterial(challenge) }
                        enrollUpgrade(em, label)
                        done.value = true
                    } catch (e: Exception) {
                        // Exceptions without a message show their class's simple name instead of
                        // an empty line.
                        err.value = e.message ?: e.javaClass.simpleName
                    }
                    // Placed after the try/catch so the button is enabled again whether enrollment
                    // succeeded or failed.
                    setBusy(busy, false)
                }
            }, Modifier.fillMaxWidth(), enabled = !busy.value, content = SetUpPhoneSignInButton)
        }
    }
}
