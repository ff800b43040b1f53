/*
 * The phone's profile page. It links to pairing, sign-in enrollment and fleet admin, binds two
 * switches to settings flows, and puts log out behind a confirmation dialog. SettingSwitch shows
 * whatever its flow emits and writes taps through a suspend setter, so a switch moves only once
 * the stored value changes. Confirming log out runs logOut on the screen's scope, which clears
 * keys and credentials and resets navigation to the Devices screen.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.obralio.commander.CommanderApp
import net.obralio.commander.auth.KeystoreAuth
import net.obralio.commander.ui.Routes

/** The phone's profile page: pairing, sign-in approvals, fleet admin, the screenshot and log-forwarding settings, and log out. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EnrollScreen(nav: NavController) {
    val app = CommanderApp.instance
    val scope = rememberCoroutineScope()
    val askLogOut = remember { mutableStateOf(false) }
    Scaffold(topBar = { TopAppBar(title = { EnrollProfileLabel() }, navigationIcon = { EnrollBackButton(nav).invoke() }) }) { pad ->
        Column(Modifier.padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { nav.navigate(Routes.PAIR) }, Modifier.fillMaxWidth()) { EnrollPairPhoneButtonText() }
            OutlinedButton(onClick = { nav.navigate(Routes.AUTH_ENROLL) }, Modifier.fillMaxWidth()) { EnrollPhone2faButtonText() }
            EnrollFleetAdminLabel()
            OutlinedButton(onClick = { nav.navigate(Routes.ADMIN) }, Modifier.fillMaxWidth()) { FleetAdminText() }
            // The label strings are written here in the code, unlike the other texts on this page.
            SettingSwitch("Allow screenshots", app.settings.allowScreenshots, app.settings::setAllowScreenshots)
            SettingSwitch("Forward app logs", app.settings.forwardLogs, app.settings::setForwardLogs)
            TextButton(onClick = { askLogOut.value = true }) { EnrollLogOutButtonText() }
        }
    }
    // The dialog is composed after the Scaffold so that it draws over the page.
    if (askLogOut.value) {
        AlertDialog(
            onDismissRequest = { askLogOut.value = false },
            title = { EnrollLogOutDialogTitle() },
            text = { EnrollUnpairWarningText() },
            confirmButton = {
                TextButton(onClick = { askLogOut.value = false; scope.launch { logOut(nav) } }) { EnrollLogOutUnpairButtonText() }
            },
            dismissButton = { TextButton(onClick = { askLogOut.value = false }) { EnrollCancelButtonText() } },
        )
    }
}

/** A setting's switch: shows [value] and writes a toggle through [set]. */
@Composable
private fun SettingSwitch(label: String, value: Flow<Boolean>, set: suspend (Boolean) -> Unit) {
    // Writes run on this switch's own composition scope, which ends when the switch leaves the
    // screen.
    val scope = rememberCoroutineScope()
    // Shows off until the flow first emits, so a setting that is on can flash off when the page
    // opens.
    val on by value.collectAsState(initial = false)
    Row(
        Modifier.fillMaxWidth().toggleable(on, role = Role.Switch) { scope.launch { set(it) } },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = on, onCheckedChange = null)
    }
}

/**
 * Unpairs the phone: its sign-in keys go first (so the relay poller, which also runs for an enrolled
 * key, stops with the token), then the credentials; the relay client forgets them and the app starts
 * over at Devices with nothing behind it.
 */
private suspend fun logOut(nav: NavController) {
    val app = CommanderApp.instance
    // Keystore deletion runs on the IO dispatcher, off the main thread.
    withContext(Dispatchers.IO) {
        KeystoreAuth.delete()
        KeystoreAuth.deleteIdentityKey()
    }
    app.settings.wipeCredentials()
    app.relay.invalidate()
    // Navigation must run on the main thread; popping up to the graph root inclusively leaves only
    // Devices on the back stack, so Back cannot return to this page.
    withContext(Dispatchers.Main) { nav.navigate(Routes.DEVICES) { popUpTo(nav.graph.id) { inclusive = true } } }
}
