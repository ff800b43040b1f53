package net.obralio.commander.ui.screens

import android.util.Base64
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.obralio.commander.CommanderApp
import net.obralio.commander.term.RelayPty
import net.obralio.commander.term.attachRelayPty

/** A shell on the computer: a terminal session whose frames carry keystrokes out and the host's output back. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TermScreen(nav: NavHostController, deviceId: String) {
    val relay = CommanderApp.instance.relay
    val sessionId = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Keystrokes queue here, so they leave in the order typed.
    val typed = remember { Channel<ByteArray>(Channel.UNLIMITED) }
    val pty = remember { RelayPty(onWrite = { typed.trySend(it) }, onResize = { _, _ -> }) }

    LaunchedEffect(deviceId) {
        withContext(Dispatchers.IO) {
            val sid = runCatching { relay.openSession(deviceId, "terminal") }
                .getOrElse { error.value = it.message; return@withContext }
            sessionId.value = sid
            launch { for (bytes in typed) runCatching { relay.sendFrame(sid, bytes) }.onFailure { error.value = it.message } }
            var after = 0
            while (isActive) {
                val frames = runCatching { relay.recvFrames(sid, after).frames }
                    .onFailure { error.value = it.message }.getOrDefault(emptyList())
                frames.forEach { pty.feedFromHost(Base64.decode(it.payloadB64, Base64.DEFAULT)); after = it.seq }
                if (frames.isEmpty()) delay(250)
            }
        }
    }
    DisposableEffect(deviceId) { SshKeysDisposeEffect(sessionId, CoroutineScope(Dispatchers.IO), relay) }

    Scaffold(topBar = {
        TopAppBar(
            title = TermScreenSingletons.title,
            navigationIcon = { IconButton(onClick = { nav.popBackStack() }, content = TermScreenSingletons.backIcon) },
        )
    }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp)) }
            AndroidView(factory = { attachRelayPty(it, pty) }, modifier = Modifier.fillMaxSize(), onRelease = { it.detach() })
        }
    }
}
