/*
 * Shows a web page that the remote computer fetched. The URL is sent as a browser-fetch envelope
 * over this screen's control session, and the JSON reply carrying url, content_type and body is
 * kept in page state and drawn in a WebView. sessionCall fills in sessionId on first use and
 * advances seq after each reply. Refresh fetches again the URL the last page reported, or the text
 * field's URL if no page has loaded yet.
 */
package net.obralio.commander.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.obralio.commander.CommanderApp
import net.obralio.commander.R
import net.obralio.commander.net.Ops
import net.obralio.commander.net.envelopes

/** Pages on the computer's LAN: the computer fetches the URL and the phone shows what came back. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrowserScreen(nav: NavHostController, deviceId: String) {
    val relay = CommanderApp.instance.relay
    val scope = rememberCoroutineScope()
    // Per-screen session state shared with sessionCall: sessionId is null until the first fetch
    // opens a session, and seq holds the number the next envelope must carry.
    val sessionId = remember { mutableStateOf<String?>(null) }
    val seq = remember { mutableStateOf(0) }
    val url = remember { mutableStateOf("") }
    val page = remember { mutableStateOf<JsonObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // Each reply's error replaces the one shown, but the page changes only on an ok reply, so a
    // failed fetch leaves the previous page on screen under the error.
    fun go(u: String) = scope.launch {
        runCatching { sessionCall(relay, deviceId, sessionId, seq, Ops.browserFetch(u)) }
            .onSuccess { r ->
                error.value = r.error
                if (r.ok) page.value = envelopes.parseToJsonElement(r.body!!).jsonObject
            }
            .onFailure { error.value = it.message }
    }
    // Keyed on deviceId, so a new device disposes the old effect and hands the session state to
    // SshKeysDisposeEffect on an IO scope.
    DisposableEffect(deviceId) { SshKeysDisposeEffect(sessionId, CoroutineScope(Dispatchers.IO), relay) }

    // Resolved here because the semantics block below cannot call the composable stringResource.
    val refresh = stringResource(R.string.common_refresh)
    Scaffold(topBar = {
        TopAppBar(
            title = BrowserTitle,
            navigationIcon = { IconButton(onClick = { nav.popBackStack() }, content = BrowserBackIcon) },
            actions = {
                IconButton(onClick = { go(page.value?.get("url")?.jsonPrimitive?.content ?: url.value) },
                    Modifier.semantics { contentDescription = refresh }, content = BrowserRefreshIcon)
            },
        )
    }) { pad ->
        Column(Modifier.padding(pad).padding(12.dp).fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(url.value, { url.value = it }, Modifier.weight(1f), label = BrowserUrlLabel, singleLine = true)
                // Only the sent URL is trimmed; the field keeps what was typed.
                Button(onClick = { go(url.value.trim()) }, Modifier.padding(start = 8.dp)) {
                    with(BrowserGoLabel) { invoke() }
                }
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp)) }
            // The page object must carry url, content_type and body, or the non-null asserts below
            // throw during composition.
            page.value?.let { p ->
                val base = p["url"]!!.jsonPrimitive.content
                // A header such as "text/html; charset=utf-8" becomes "text/html", since the
                // encoding goes to the WebView as its own argument.
                val type = p["content_type"]!!.jsonPrimitive.content.substringBefore(';').trim()
                val html = p["body"]!!.jsonPrimitive.content
                // The WebView is created once by factory, and update loads each new page into it,
                // using the fetched URL as the base so relative links in the HTML resolve against
                // it.
                AndroidView(factory = { WebView(it) }, Modifier.fillMaxSize(),
                    update = { it.loadDataWithBaseURL(base, html, type, "utf-8", null) })
            }
        }
    }
}
