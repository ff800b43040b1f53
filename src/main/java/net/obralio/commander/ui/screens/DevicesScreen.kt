/*
 * Lists the computers the relay knows about. On first composition it shows the JSON copy cached in
 * settings, then asks the relay and replaces the list. Each successful fetch rewrites that cache,
 * and a failed one keeps the list on screen and shows an error line. The search box filters the
 * list in memory. Tapping a row opens that computer's dashboard and saves it as the default
 * device, and removing a computer reloads the list. DeviceRow draws one entry and keeps its own
 * menu state.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.obralio.commander.CommanderApp
import net.obralio.commander.net.Device
import net.obralio.commander.net.envelopes
import net.obralio.commander.ui.Routes

/**
 * The fleet's computers (the start screen, under the app-update banner): the cached list until the
 * relay answers, a search over names and ids, refresh, pairing, and per computer: open its dashboard
 * or, when it is on this account, remove it.
 */
@Composable
fun DevicesScreen(nav: NavController) {
    val app = CommanderApp.instance
    val scope = rememberCoroutineScope()
    var devices by remember { mutableStateOf<List<Device>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // Replaces the list, writes it to the cache and clears the error, all only when every step
    // succeeds. Any exception keeps the current list and shows the message, or the fixed text when
    // the exception has no message.
    suspend fun load() {
        try {
            devices = app.relay.devices()
            app.settings.setDevicesCacheJson(envelopes.encodeToString(devices))
            error = null
        } catch (e: Exception) {
            error = e.message ?: "Could not reach the relay"
        }
    }

    // Runs once when the screen enters composition. The cache is read first so a list appears
    // before the network round trip; a null cache is skipped and a cache that fails to decode is
    // ignored.
    LaunchedEffect(Unit) {
        app.settings.devicesCacheJson.first()?.let { cached ->
            runCatching { devices = envelopes.decodeFromString<List<Device>>(cached) }
        }
        load()
    }

    // Recomputed on every recomposition. A blank query shows everything; otherwise the trimmed
    // query is matched case-insensitively as a substring of hostname or id, so "  PC " matches
    // "office-pc".
    val shown = devices.filter { d ->
        query.isBlank() || d.hostname.contains(query.trim(), ignoreCase = true) || d.id.contains(query.trim(), ignoreCase = true)
    }
    Column(Modifier.fillMaxSize()) {
        AppUpdateBanner()
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(query, { query = it }, placeholder = DevicesSearchPlaceholder, singleLine = true, modifier = Modifier.weight(1f))
            TextButton(onClick = { scope.launch { load() } }) { DevicesRefreshLabel() }
            TextButton(onClick = { nav.navigate(Routes.ENROLL) }) { EnrollProfileLabel() }
        }
        Button(onClick = { nav.navigate(Routes.PAIR) }, modifier = Modifier.padding(horizontal = 16.dp), content = DevicesPairPhoneLabel)
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
        LazyColumn(Modifier.fillMaxSize()) {
            // Rows are keyed by id, so each row's menu state follows its device when the list
            // changes, and ids must be distinct because LazyColumn rejects duplicate keys. The
            // default device is saved on the app's scope, so the write is not tied to this
            // screen's scope as it navigates away.
            items(shown, key = { it.id }) { d ->
                DeviceRow(
                    d,
                    onOpen = {
                        nav.navigate(Routes.dashboard(d.id))
                        app.scope.launch { app.settings.setDefaultDeviceId(d.id) }
                    },
                    onRemove = {
                        scope.launch {
                            // load catches its own errors, so this catch only sees a failed
                            // removeDevice, and then the list is not reloaded.
                            try {
                                app.relay.removeDevice(d.id)
                                load()
                            } catch (e: Exception) {
                                error = e.message ?: "Could not remove ${d.hostname}"
                            }
                        }
                    },
                )
            }
        }
    }
}

/**
 * One device entry: hostname, id with online state, and a remove menu only when the device is
 * marked mine; other devices get no trailing slot. Tapping anywhere on the row calls onOpen.
 */
@Composable
private fun DeviceRow(d: Device, onOpen: () -> Unit, onRemove: () -> Unit) {
    var menu by remember { mutableStateOf(false) }
    ListItem(
        headlineContent = { Text(d.hostname) },
        supportingContent = { Text(if (d.online) "${d.id} · online" else "${d.id} · offline") },
        trailingContent = if (d.mine) {
            {
                Box {
                    IconButton(onClick = { menu = true }, content = MoreIcon)
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // The menu closes before onRemove runs, so it is already shut while the
                        // removal is in flight.
                        DropdownMenuItem(text = DevicesRemoveLabel, onClick = { menu = false; onRemove() })
                    }
                }
            }
        } else null,
        modifier = Modifier.clickable(onClick = onOpen),
    )
}
