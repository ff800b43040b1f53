/*
 * Gates the app behind a PIN and then shows its navigation graph. AppNav reads one settings
 * snapshot and picks the setup, lock or unlocked state. Only the unlocked state composes
 * AppNavGraph, passing in whether the install lacks a bearer token and whether a PIN was just
 * created. AppNavGraph hosts every destination, starting at Devices, and can ask once to pair. It
 * then makes a single startup jump to the admin screen or a device dashboard. A pending auth
 * challenge held by CommanderApp blocks that jump if it is set when the jump runs, and each new
 * challenge opens the approve screen.
 */
package net.obralio.commander.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import net.obralio.commander.CommanderApp
import net.obralio.commander.R
import net.obralio.commander.data.Settings
import net.obralio.commander.ui.screens.LockScreen
import net.obralio.commander.ui.screens.PinSetupScreen

@Composable
fun AppNav(initialDeviceId: String? = null) {
    val context = LocalContext.current
    val settings = remember { Settings(context) }
    // Starting at Loading means nothing is drawn until the snapshot has been read in the effect
    // below.
    val state = remember { mutableStateOf<GateState>(GateState.Loading) }
    val startUnpaired = remember { mutableStateOf(false) }
    val justSetPin = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        val s = settings.snapshot()
        // A null token and an empty token both count as unpaired. This flag makes the graph skip
        // its startup jump and, together with justSetPin, shows the pairing prompt.
        startUnpaired.value = s.bearerToken.isNullOrEmpty()
        // A missing PIN wins over the unlock flag: if hasPin is false and isUnlocked is true, the
        // result is still SetupPin.
        state.value = when {
            !s.hasPin -> GateState.SetupPin
            s.isUnlocked -> GateState.Unlocked
            else -> GateState.Locked
        }
    }

    when (state.value) {
        // Rendering nothing here keeps the lock screen from flashing up before the stored state is
        // known.
        GateState.Loading -> {}
        // justSetPin is set before the switch to Unlocked, so AppNavGraph sees it on its first
        // composition. The graph reads initialShowPairAsk only once, when it seeds showPairAsk.
        GateState.SetupPin -> PinSetupScreen(onDone = {
            justSetPin.value = true
            state.value = GateState.Unlocked
        }, false)
        GateState.Locked -> LockScreen(onUnlocked = { state.value = GateState.Unlocked })
        GateState.Unlocked -> AppNavGraph(
            initialDeviceId = initialDeviceId,
            startUnpaired = startUnpaired.value,
            initialShowPairAsk = justSetPin.value && startUnpaired.value,
        )
    }
}

@Composable
private fun AppNavGraph(
    initialDeviceId: String?,
    startUnpaired: Boolean = false,
    initialShowPairAsk: Boolean = false,
) {
    val navController = rememberNavController()

    // After the PIN is first set on a never-paired install, offer
    // pairing once, on top of the Devices screen.
    var showPairAsk by remember { mutableStateOf(initialShowPairAsk) }
    if (showPairAsk) {
        AlertDialog(
            onDismissRequest = { showPairAsk = false },
            confirmButton = {
                TextButton(onClick = {
                    showPairAsk = false
                    navController.navigate(Routes.PAIR)
                }) { Text(s(R.string.pair_now)) }
            },
            dismissButton = {
                TextButton(onClick = { showPairAsk = false }) { Text(s(R.string.cancel)) }
            },
            title = { Text(s(R.string.pair_now)) },
            text = { Text(s(R.string.pair_ask_message)) },
        )
    }

    // Open the requested (or default) device once the graph is shown.
    val context = LocalContext.current
    val settings = remember { Settings(context) }
    // Keyed on initialDeviceId, so the effect runs when the graph enters composition and again
    // only if that id changes.
    LaunchedEffect(initialDeviceId) {
        // An unpaired install stays on the Devices screen.
        if (startUnpaired) return@LaunchedEffect
        // A pending auth challenge takes precedence.
        if (CommanderApp.instance.pendingChallenge.value != null) return@LaunchedEffect
        // The admin marker id opens the admin screen.
        if (initialDeviceId == Routes.ADMIN_DEEP_LINK) {
            navController.navigate(Routes.ADMIN) { launchSingleTop = true }
            return@LaunchedEffect
        }
        // An empty id is treated like null and falls back to the stored default device. For
        // example, "" with a default of "abc" opens the dashboard for "abc", and if both are empty
        // the user stays on Devices.
        val target = initialDeviceId?.takeIf { it.isNotEmpty() }
            ?: settings.snapshot().defaultDeviceId
        if (!target.isNullOrEmpty()) {
            // Popping back to Devices, without removing it, clears anything stacked above it, so
            // Back from the dashboard returns to the device list.
            navController.navigate(Routes.dashboard(target)) {
                popUpTo(Routes.DEVICES) { inclusive = false }
            }
        }
    }

    // Devices is the start destination, which the startup jump above pops back to.
    NavHost(navController = navController, startDestination = Routes.DEVICES) {
        composable(Routes.ENROLL) { EnrollDestination(navController)(this, it) }
        composable(Routes.PAIR) { PairWizardDestination(navController)(this, it) }
        composable(Routes.DEVICES) { DevicesDestination(navController)(this, it) }
        composable(Routes.DASHBOARD) { DashboardDestination(navController)(this, it) }
        composable(Routes.FILES) { FilesDestination(navController)(this, it) }
        composable(Routes.TERM) { TermDestination(navController)(this, it) }
        composable(Routes.SSH) { SshKeysDestination(navController)(this, it) }
        composable(Routes.BROWSER, content = AppNavBrowserDestination(navController))
        composable(Routes.TOOLS, content = AppNavToolsDestination(navController))
        composable(Routes.MUSIC) { MusicDestination(navController)(this, it) }
        composable(Routes.AI) { AiDestination(navController)(this, it) }
        composable(Routes.AI_COMPUTER) { AiFlaggedDestination(navController)(this, it) }
        composable(Routes.MAIL) { MailDestination(navController)(this, it) }
        composable(Routes.USB_WRITER) { UsbWriterDestination(navController)(this, it) }
        composable(Routes.AUTH_ENROLL) { EnrollAuthDestination(navController)(this, it) }
        composable(Routes.ADMIN) { AdminDestination(navController)(this, it) }
        composable(
            Routes.ADMIN_PORTAL_PAGE,
            arguments = listOf(navArgument("page") {
                // A nullable page with a null default lets the portal route open without a
                // specific page.
                nullable = true
                defaultValue = null
            }),
        ) { AdminPortalDestination(navController)(this, it) }
        composable(Routes.AUTH_APPROVE) { ApproveDestination(navController)(this, it) }
    }

    // Navigate to a pending auth challenge, then clear it.
    val pending by CommanderApp.instance.pendingChallenge.collectAsState()
    // Re-runs for each new challenge value, and a null value does nothing. launchSingleTop avoids
    // stacking a second approve screen when one is already on top.
    LaunchedEffect(pending) {
        val id = pending ?: return@LaunchedEffect
        navController.navigate(Routes.authApprove(id)) { launchSingleTop = true }
        CommanderApp.instance.clearPendingChallenge()
    }
}
