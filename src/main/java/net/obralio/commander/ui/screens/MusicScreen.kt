/*
 * A remote control for the computer's music player over the relay, plus local playback on the
 * phone. Every request funnels through musicScreenCall, which shares one mutex, session id and
 * sequence counter held as screen state, and reports failures through snack. On entry the screen
 * loads the library and the player status, and it hands the status refresh to the transport
 * actions. It filters the library locally by the search text and shows snack texts one at a time
 * through a SnackbarHost. Disposal effects are tied to the phone player and, through
 * CloseSessionOnDispose with the app's scope, to the session.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.obralio.commander.CommanderApp
import net.obralio.commander.music.PhonePlayer
import net.obralio.commander.net.Envelope
import net.obralio.commander.net.EnvelopeReply
import net.obralio.commander.net.Ops
import net.obralio.commander.net.RelayClient
import net.obralio.commander.net.envelopes

/** One file of the computer's music library. */
data class Track(val path: String, val title: String, val artist: String?)

/** What the computer's player is doing: [title] is null when nothing is loaded; times in seconds. */
data class BoxStatus(
    val paused: Boolean = false,
    val title: String? = null,
    val position: Double = 0.0,
    val duration: Double = 0.0,
    val volume: Double = 0.5,
)

/**
 * Setting the text restarts MusicScreen's effect keyed on snack, which shows it and then resets it
 * to null. A text equal to one still showing leaves the state unchanged, so it is not shown twice.
 */
internal fun MutableState<String?>.setSnack(text: String) { value = text }

internal fun currentSessionId(sessionId: MutableState<String?>): String? = sessionId.value

/**
 * Sends [env] on the screen's control session (opened on first use), one call at a time; a failure
 * to reach the computer shows in the snack and gives null.
 */
internal suspend fun musicScreenCall(
    callMutex: Mutex,
    relay: RelayClient,
    deviceId: String,
    sessionId: MutableState<String?>,
    seq: MutableState<Int>,
    snack: MutableState<String?>,
    env: Envelope,
): EnvelopeReply? = call(callMutex, relay, deviceId, sessionId, seq, snack, env)

/**
 * The function launches and returns at once, so callers cannot wait for the new status to arrive.
 */
internal fun refreshBoxStatus(
    scope: CoroutineScope,
    callMutex: Mutex,
    relay: RelayClient,
    deviceId: String,
    sessionId: MutableState<String?>,
    seq: MutableState<Int>,
    snack: MutableState<String?>,
    boxStatus: MutableState<BoxStatus>,
) {
    scope.launch {
        // A null reply means the failure has already been put in the snack.
        val r = musicScreenCall(callMutex, relay, deviceId, sessionId, seq, snack, Ops.musicStatus()) ?: return@launch
        if (!r.ok) { snack.setSnack("Box status: ${r.error ?: r.status}"); return@launch }
        // A missing body is parsed as {}, and num gives 0.0 for any missing or non-numeric key. In
        // that case volume shows 0.0 rather than BoxStatus's default of 0.5.
        val o = envelopes.parseToJsonElement(r.body ?: "{}").jsonObject
        fun num(k: String) = o[k]?.jsonPrimitive?.doubleOrNull ?: 0.0
        boxStatus.value = BoxStatus(
            paused = o["paused"]?.jsonPrimitive?.booleanOrNull ?: false,
            title = o["title"]?.jsonPrimitive?.contentOrNull,
            position = num("position"),
            duration = num("duration"),
            volume = num("volume"),
        )
    }
}

/** Lists the computer's music library (it scans its folders on each call) into [library]. */
internal fun loadLibrary(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    callMutex: Mutex,
    relay: RelayClient,
    deviceId: String,
    sessionId: MutableState<String?>,
    seq: MutableState<Int>,
    snack: MutableState<String?>,
    library: MutableState<List<Track>>,
) {
    scope.launch {
        // The finally block below clears loading on every exit, including the early returns and a
        // parse failure.
        setBusy(loading, true)
        try {
            val r = musicScreenCall(callMutex, relay, deviceId, sessionId, seq, snack, Ops.musicLibrary())
                ?: return@launch
            if (!r.ok) { snack.setSnack("Library: ${r.error ?: r.status}"); return@launch }
            // A reply without a tracks array leaves an empty library. A track with no title shows
            // the last path segment, so "music/a/Song.mp3" appears as "Song.mp3".
            library.value = envelopes.parseToJsonElement(r.body ?: "{}").jsonObject["tracks"]?.jsonArray.orEmpty().map {
                val t = it.jsonObject
                // A path is required: an entry without one throws here, and the whole library is
                // left as it was.
                val path = t["path"]!!.jsonPrimitive.content
                Track(path, t["title"]?.jsonPrimitive?.contentOrNull ?: path.substringAfterLast('/'), t["artist"]?.jsonPrimitive?.contentOrNull)
            }
        } finally {
            setBusy(loading, false)
        }
    }
}

@Composable
internal fun backButtonIcon() = MusicScreenBackIcon()

@Composable
internal fun refreshButtonIcon() = MusicScreenRescanIcon()

/**
 * These three wrappers only move scope to the front and pass everything else on in the order each
 * action builder takes.
 */
internal fun playTrackAction(
    scope: CoroutineScope, track: Track, callMutex: Mutex, relay: RelayClient, deviceId: String,
    sessionId: MutableState<String?>, seq: MutableState<Int>, snack: MutableState<String?>,
    boxStatus: MutableState<BoxStatus>,
) = boxPlayAction(track, callMutex, relay, deviceId, sessionId, seq, snack, scope, boxStatus)

internal fun sendTrackAction(
    scope: CoroutineScope, phone: PhonePlayer, track: Track, callMutex: Mutex, relay: RelayClient, deviceId: String,
    sessionId: MutableState<String?>, seq: MutableState<Int>, snack: MutableState<String?>,
) = phonePlayAction(phone, track, callMutex, relay, deviceId, sessionId, seq, snack, scope)

internal fun downloadTrackAction(
    scope: CoroutineScope, track: Track, phone: PhonePlayer, snack: MutableState<String?>, callMutex: Mutex,
    relay: RelayClient, deviceId: String, sessionId: MutableState<String?>, seq: MutableState<Int>,
) = downloadAction(track, phone, snack, callMutex, relay, deviceId, sessionId, seq, scope)

/** A library row: play on the box, play here, download. */
@Composable
internal fun TrackRow(track: Track, onPlayOnBox: () -> Unit, onPlayHere: () -> Unit, onDownload: () -> Unit) {
    // A track with no artist gets no supporting line.
    ListItem(
        headlineContent = { Text(track.title) },
        supportingContent = track.artist?.let { { Text(it) } },
        trailingContent = {
            Row {
                IconButton(onClick = onPlayOnBox) { MusicScreenSpeakerIcon() }
                IconButton(onClick = onPlayHere) { MusicScreenPlayHereIcon() }
                IconButton(onClick = onDownload) { MusicScreenDownloadIcon() }
            }
        },
    )
}

/** The computer's music: its library (search, rescan), its player's transport, and play or download on the phone. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicScreen(nav: NavController, deviceId: String) {
    val ctx = LocalContext.current
    val app = CommanderApp.instance
    val relay = app.relay
    val scope = rememberCoroutineScope()
    // One mutex per screen instance, so status refreshes, library loads, transport actions and row
    // actions all wait on each other.
    val callMutex = remember { Mutex() }
    // sessionId and seq start empty for each new composition, so a new visit to the screen does
    // not reuse an earlier session.
    val sessionId = remember { mutableStateOf<String?>(null) }
    val seq = remember { mutableStateOf(0) }
    val snack = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val library = remember { mutableStateOf(emptyList<Track>()) }
    val boxStatus = remember { mutableStateOf(BoxStatus()) }
    val query = remember { mutableStateOf("") }
    // One PhonePlayer is created per composition of the screen, from this context.
    val phone = remember { PhonePlayer(ctx) }
    // The player's observer bumps this counter, and the read further down makes the phone card
    // recompose on each bump.
    var phoneTick by remember { mutableIntStateOf(0) }
    val host = remember { SnackbarHostState() }
    val call: suspend (Envelope) -> EnvelopeReply? = { musicScreenCall(callMutex, relay, deviceId, sessionId, seq, snack, it) }
    val refresh = { refreshBoxStatus(scope, callMutex, relay, deviceId, sessionId, seq, snack, boxStatus) }

    // Keyed on deviceId, so both loads run again for another computer. Each launches on the screen
    // scope, and they meet at callMutex.
    LaunchedEffect(deviceId) {
        loadLibrary(scope, loading, callMutex, relay, deviceId, sessionId, seq, snack, library)
        refresh()
    }
    DisposableEffect(phone) {
        phone.observe { phoneTick++ }
        StopPhoneOnDispose(phone)
    }
    // The screen's own scope ends with it: the close runs on the app's.
    DisposableEffect(deviceId) { CloseSessionOnDispose(sessionId, app.scope, relay) }
    // showSnackbar suspends until the bar is dismissed or times out. Only then is the text
    // cleared, so the next text can show.
    LaunchedEffect(snack.value) {
        val text = snack.value ?: return@LaunchedEffect
        host.showSnackbar(text)
        snack.value = null
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = MusicScreenTitle,
                navigationIcon = { MusicScreenBackButton(nav)() },
                actions = { MusicScreenRefreshButton(scope, loading, callMutex, relay, deviceId, sessionId, seq, snack, library)() },
            )
        },
        snackbarHost = { SnackbarHost(host) },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            val box = boxStatus.value
            Card(Modifier.fillMaxWidth().padding(8.dp)) {
                Column(Modifier.padding(12.dp)) {
                    Text(box.title ?: "Nothing playing", style = MaterialTheme.typography.titleMedium)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { scope.launch { onPrevious(call, refresh) } }) { MusicScreenPrevIcon() }
                        // The icon shows the playing state only when a track is loaded and not
                        // paused.
                        IconButton(onClick = { scope.launch { onPlayPause(call, refresh, boxStatus) } }) {
                            PlayPauseIcon(box.title != null && !box.paused)
                        }
                        IconButton(onClick = { scope.launch { onNext(call, refresh) } }) { MusicScreenNextIcon() }
                    }
                    // The seek bar needs a track and a duration above zero, because its range runs
                    // from 0 to the duration.
                    if (box.title != null && box.duration > 0) {
                        // seekTo is reset whenever a fresh position arrives from the status.
                        // Dragging moves only this local value, and a single seek is sent on
                        // release.
                        var seekTo by remember(box.position) { mutableFloatStateOf(box.position.toFloat()) }
                        Slider(
                            value = seekTo,
                            onValueChange = { seekTo = it },
                            onValueChangeFinished = { scope.launch { onSeek(seekTo.toDouble(), call, refresh) } },
                            valueRange = 0f..box.duration.toFloat(),
                        )
                    }
                    // With the Slider's default range of 0 to 1, volumes are treated as fractions;
                    // 0.5 sits in the middle.
                    var level by remember(box.volume) { mutableFloatStateOf(box.volume.toFloat()) }
                    Text("Volume", style = MaterialTheme.typography.labelSmall)
                    Slider(
                        value = level,
                        onValueChange = { level = it },
                        onValueChangeFinished = { scope.launch { onVolume(level.toDouble(), call) } },
                    )
                }
            }
            // Reading phoneTick here is what ties this card to the player's changes; the
            // comparison holds for any count from 0 up.
            if (phoneTick >= 0 && phone.hasTrack) {
                Card(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
                ) {
                    Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        MusicScreenPlayHereIcon()
                        Text(phone.currentTitle.orEmpty(), Modifier.weight(1f).padding(horizontal = 8.dp))
                        IconButton(onClick = { phone.stop() }) { MusicScreenStopIcon() }
                    }
                }
            }
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                label = MusicScreenSearchLabel,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(8.dp),
            )
            // The search is trimmed and matched ignoring case against title, artist or path. For
            // example, "beat" finds every track whose artist contains "Beatles", whatever its
            // title.
            val q = query.value.trim()
            val shown = library.value.filter {
                q.isEmpty() || it.title.contains(q, true) || it.artist.orEmpty().contains(q, true) || it.path.contains(q, true)
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // Paths serve as item keys, so each path must be unique within the filtered list.
                items(
                    count = shown.size,
                    key = { shown[it].path },
                    contentType = TrackContentType({ "track" }, shown),
                ) { TrackItemContent(shown, scope, callMutex, relay, deviceId, sessionId, seq, snack, boxStatus, phone)(this, it) }
            }
        }
    }
}
