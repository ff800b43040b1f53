package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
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
import net.obralio.commander.auth.KeystoreAuth
import net.obralio.commander.ui.Routes

/** The phone's profile page: pairing, sign-in approvals, fleet admin and log out. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EnrollScreen(nav: NavController) {
    val scope = rememberCoroutineScope()
    val askLogOut = remember { mutableStateOf(false) }
    Scaffold(topBar = { TopAppBar(title = { EnrollProfileLabel() }, navigationIcon = { EnrollBackButton(nav).invoke() }) }) { pad ->
        Column(Modifier.padding(pad).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { nav.navigate(Routes.PAIR) }, Modifier.fillMaxWidth()) { EnrollPairPhoneButtonText() }
            OutlinedButton(onClick = { nav.navigate(Routes.AUTH_ENROLL) }, Modifier.fillMaxWidth()) { EnrollPhone2faButtonText() }
            EnrollFleetAdminLabel()
            OutlinedButton(onClick = { nav.navigate(Routes.ADMIN) }, Modifier.fillMaxWidth()) { FleetAdminText() }
            TextButton(onClick = { askLogOut.value = true }) { EnrollLogOutButtonText() }
        }
    }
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

/**
 * Unpairs the phone: its sign-in keys go first (so the relay poller, which also runs for an enrolled
 * key, stops with the token), then the credentials; the relay client forgets them and the app starts
 * over at Devices with nothing behind it.
 */
private suspend fun logOut(nav: NavController) {
    val app = CommanderApp.instance
    withContext(Dispatchers.IO) {
        KeystoreAuth.delete()
        KeystoreAuth.deleteIdentityKey()
    }
    app.settings.wipeCredentials()
    app.relay.invalidate()
    withContext(Dispatchers.Main) { nav.navigate(Routes.DEVICES) { popUpTo(nav.graph.id) { inclusive = true } } }
}
