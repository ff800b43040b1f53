/*
 * The Mail screen is a small state machine over MailView. MailScreen waits for the stored address
 * and password, shows the sign-in form while either is missing, and otherwise builds a Mailbox for
 * the pair and hands it to MailAccount. MailAccount holds the current folder and view and switches
 * among the folder list, a folder's messages, the reader and the compose form. All these views
 * share one Mailbox, which rotateCreds replaces with one built from a fresh read of Settings after
 * a failed load. Each view keeps its own remembered state and loads its data in LaunchedEffects
 * keyed on what it shows. System Back from the folder list or the reader returns to the message
 * list, while the compose form handles Back itself.
 */
package net.obralio.commander.ui.screens

import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.obralio.commander.CommanderApp
import net.obralio.commander.data.Settings
import net.obralio.commander.mail.Mailbox

/** Mail on mail.example: sign-in, then folders, a folder's messages, the reader and compose (MailView). */
@Composable
fun MailScreen(navController: NavHostController) {
    val settings = CommanderApp.instance.settings
    // The two settings flows are combined into one pair and collected with an initial null, which
    // keeps "not read yet" apart from "read and missing".
    val creds by remember { combine(settings.emailAddress, settings.emailPassword) { a, p -> a to p } }.collectAsState(null)
    // Until the first pair arrives, nothing is composed, so the sign-in form does not flash up for
    // an account that is already set.
    val (addr, pwd) = creds ?: return
    // A missing address or password shows sign-in. The Mailbox is remembered per address and
    // password, so a new pair builds a new Mailbox, and MailAccount's mailbox state, keyed on it,
    // starts over.
    if (addr == null || pwd == null) MailSetup(settings)
    else MailAccount(navController, settings, addr, remember(addr, pwd) { Mailbox(addr, pwd) })
}

@Composable
private fun MailSetup(settings: Settings) {
    val scope = rememberCoroutineScope()
    val addr = remember { mutableStateOf("") }
    val pwd = remember { mutableStateOf("") }
    val testing = remember { mutableStateOf(false) }
    // err uses "" for no error, and the error line is drawn only when it holds text.
    val err = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ProvideTextStyle(MaterialTheme.typography.headlineSmall) { MailSignInText() }
        OutlinedTextField(addr.value, { addr.value = it }, Modifier.fillMaxWidth(), label = EmailAddressLabel,
            placeholder = ExampleAddressLabel, singleLine = true)
        OutlinedTextField(pwd.value, { pwd.value = it }, Modifier.fillMaxWidth(), label = { PasswordText() },
            visualTransformation = PasswordVisualTransformation(), singleLine = true)
        if (err.value.isNotEmpty()) Text(err.value, color = MaterialTheme.colorScheme.error)
        // Pressing the button clears the old error and launches mailSetupLogin. The save is passed
        // in as a callback that launches setEmailCredentials on the same scope, and that setter
        // writes to the settings whose flows MailScreen collects.
        Button(
            onClick = {
                testing.value = true
                err.value = ""
                scope.launch { mailSetupLogin({ a, p -> scope.launch { settings.setEmailCredentials(a, p) } }, addr, pwd, testing, err) }
            },
            enabled = !testing.value && addr.value.isNotBlank(),
        ) { mailSetupButtonLabel(testing) }
    }
}

@Composable
private fun MailAccount(nav: NavHostController, settings: Settings, self: String, start: Mailbox) {
    val scope = rememberCoroutineScope()
    // mailbox starts as the Mailbox that MailScreen built and is then replaced by each rotation.
    // Because it is keyed on start, a rotated mailbox is dropped once MailScreen builds a new one.
    var mailbox by remember(start) { mutableStateOf(start) }
    // rotateCreds reads a fresh Settings snapshot and builds a Mailbox from it, turning a missing
    // address or password into an empty string. It stores that Mailbox in mailbox, which
    // recomposes every view with it, and returns it for the retry.
    val rotateCreds: suspend () -> Mailbox = {
        settings.snapshot().let { Mailbox(it.emailAddress.orEmpty(), it.emailPassword.orEmpty()) }.also { mailbox = it }
    }
    // folder is the last folder chosen, starting at INBOX. It is where Back, a Compose cancelled
    // without a reply context, and a finished Compose all return.
    var folder by remember { mutableStateOf("INBOX") }
    var view by remember { mutableStateOf<MailView>(MailView.Messages(folder)) }
    // The handler is active only outside the message list, so Back on the list itself falls
    // through to the navigation host.
    BackHandler(view !is MailView.Messages) { view = MailView.Messages(folder) }
    // Each branch wires its view's callbacks back into view. For example, replying from the reader
    // moves to Compose with a context from replyContextOf, and cancelling that compose returns to
    // the same message by the folder and uid stored in the context.
    when (val v = view) {
        // Choosing a folder both remembers it and opens its list. Signing out writes null
        // credentials, which MailScreen's flows then read as missing.
        MailView.Folders -> FolderList(scope, mailbox, rotateCreds,
            onSelect = { folder = it; view = MailView.Messages(it) },
            onClose = { view = MailView.Messages(folder) },
            onSignOut = { scope.launch { settings.setEmailCredentials(null, null) } })
        is MailView.Messages -> MessageList(scope, mailbox, rotateCreds, v.folder,
            onOpen = { view = MailView.View(v.folder, it) },
            onBack = { nav.popBackStack() },
            onFolders = { view = MailView.Folders },
            onCompose = { view = MailView.Compose(null) })
        is MailView.View -> MessageReader(scope, mailbox, rotateCreds, v.folder, v.uid,
            onBack = { view = MailView.Messages(v.folder) },
            onReply = { m, kind -> view = MailView.Compose(replyContextOf(m, kind, self)) })
        is MailView.Compose -> ComposeMail(scope, settings, mailbox, v.reply,
            onCancel = { view = v.reply?.let { MailView.View(it.folder, it.uid) } ?: MailView.Messages(folder) },
            onDone = { view = MailView.Messages(folder) })
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FolderList(
    scope: CoroutineScope, mailbox: Mailbox, rotateCreds: suspend () -> Mailbox,
    onSelect: (String) -> Unit, onClose: () -> Unit, onSignOut: () -> Unit,
) {
    val folders = remember { mutableStateOf(emptyList<Mailbox.FolderInfo>()) }
    val loading = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    // Keyed on mailbox, so the folders load again whenever a rotation replaces the Mailbox.
    LaunchedEffect(mailbox) { refreshFolders(rotateCreds, loading, err, mailbox, folders) }
    Scaffold(topBar = {
        TopAppBar(title = { MailText() }, navigationIcon = { FolderListCloseButton(onClose) },
            actions = { FolderListTopBarActions(scope, rotateCreds, loading, err, mailbox, folders, onSignOut) })
    }) { pad ->
        Column(Modifier.padding(pad)) {
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (err.value.isNotEmpty()) Text(err.value, Modifier.padding(16.dp), MaterialTheme.colorScheme.error)
            LazyColumn {
                // Folder names are the item keys, so they must be unique within the list.
                items(folders.value, key = { it.name }) { f ->
                    ListItem(headlineContent = { FolderNameLabel(f) }, supportingContent = { FolderCountsLabel(f) },
                        leadingContent = { FolderIcon(f) }, modifier = Modifier.clickable(onClick = FolderSelectAction(onSelect, f)))
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MessageList(
    scope: CoroutineScope, mailbox: Mailbox, rotateCreds: suspend () -> Mailbox, folder: String,
    onOpen: (Long) -> Unit, onBack: () -> Unit, onFolders: () -> Unit, onCompose: () -> Unit,
) {
    // msgs is keyed on folder, so switching folders starts from an empty list rather than briefly
    // showing the old folder's messages. Loading, query, page size and selection are not keyed and
    // carry over.
    val msgs = remember(folder) { mutableStateOf(emptyList<Mailbox.MessageSummary>()) }
    val loading = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    // The page starts at 50 messages, and a change to pageSize restarts the load effect below.
    val pageSize = remember { mutableStateOf(50) }
    val selected = remember { mutableStateMapOf<Long, Boolean>() }
    // A change to the mailbox, folder, page size or query cancels the running load and starts
    // another. While typing, each keystroke cancels the 400 ms wait, so a word typed quickly sends
    // one search rather than one per letter.
    LaunchedEffect(mailbox, folder, pageSize.value, query.value) {
        // A search waits for typing to pause.
        if (query.value.isNotBlank()) delay(400)
        messageListRefresh(selected, mailbox, rotateCreds, loading, err, query, pageSize, folder, msgs)
    }
    // Only true entries count as selected, and any selected uid switches the top bar into
    // selection mode.
    val selectedUids = selected.filterValues { it }.keys
    val selectionMode = selectedUids.isNotEmpty()
    // MessageListAppBar returns a composable that is invoked at once. Pull-to-refresh launches
    // what MessageListRefreshCoroutine returns on the screen scope, without the search delay.
    Scaffold(
        topBar = {
            MessageListAppBar(selectionMode, selectedUids, selected, scope, mailbox, folder, rotateCreds, loading, err, query,
                pageSize, msgs, searching, onBack, onFolders)()
        },
        floatingActionButton = { FloatingActionButton(onClick = onCompose, content = ComposeIcon) },
    ) { pad ->
        PullToRefreshBox(
            loading.value,
            onRefresh = { scope.launch { MessageListRefreshCoroutine(selected, mailbox, rotateCreds, loading, err, query, pageSize, folder, msgs)() } },
            Modifier.padding(pad),
        ) { MessageListPullToRefreshContent(selectionMode, onOpen, err, loading, msgs, folder, query, selected, pageSize)(this) }
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun MessageReader(
    scope: CoroutineScope, mailbox: Mailbox, rotateCreds: suspend () -> Mailbox, folder: String, uid: Long,
    onBack: () -> Unit, onReply: (Mailbox.FullMessage, ReplyKind) -> Unit,
) {
    // message is null both while loading and when nothing was found; err is what tells the two
    // apart.
    val message = remember { mutableStateOf<Mailbox.FullMessage?>(null) }
    val err = remember { mutableStateOf<String?>(null) }
    val starred = remember { mutableStateOf(false) }
    val showImages = remember { mutableStateOf(false) }
    val showMore = remember { mutableStateOf(false) }
    val ctx = LocalContext.current
    // The document picker's callback receives only the chosen Uri, so the attachment whose chip
    // was tapped is held here until the result arrives.
    var pending by remember { mutableStateOf<Mailbox.AttachmentMeta?>(null) }
    val saveTo = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { dest ->
        val meta = pending
        // A cancelled picker delivers a null Uri, and nothing is saved.
        if (dest != null && meta != null) scope.launch { saveAttachment(mailbox, folder, uid, meta, ctx, dest) }
    }
    // Keyed on folder and uid but not on mailbox, so a rotation does not reload an open message.
    LaunchedEffect(folder, uid) {
        // A failure is retried once with a Mailbox from rotateCreds. A null result is stored as
        // the message and also sets the not-found text; a failure of the retry shows its message.
        runCatching { loadMessageView(mailbox, folder, uid) }.recoverCatching { loadFreshMessageView(rotateCreds(), folder, uid) }
            .onSuccess { message.value = it; if (it == null) err.value = "Message not found." }
            .onFailure { err.value = it.message ?: it.toString() }
    }
    Scaffold(topBar = {
        TopAppBar(
            title = { MessageViewTitle(message)() },
            navigationIcon = { MessageViewBackButton(onBack) },
            actions = {
                val current = message.value ?: return@TopAppBar
                IconButton(onClick = { onReply(current, ReplyKind.REPLY) }, content = ReplyIcon)
                IconButton(onClick = { scope.launch { toggleStarred(mailbox, folder, uid, starred) } }) { MessageViewStarIcon(starred) }
                IconButton(onClick = {
                    scope.launch {
                        // deleteMessage runs on IO and returns a Boolean. The reader closes only
                        // on true, and a thrown error stays on screen.
                        runCatching { withContext(Dispatchers.IO) { mailbox.deleteMessage(folder, uid) } }
                            .onSuccess { if (it) onBack() }.onFailure { err.value = it.message ?: it.toString() }
                    }
                }, content = DeleteIcon)
                IconButton(onClick = { showMore.value = true }, content = MoreIcon)
                DropdownMenu(showMore.value, { showMore.value = false }) {
                    // Reply all and forward reach the same onReply with their own kind. The menu
                    // also gets showImages, the flag the WebView below reads.
                    MessageMenuItems(current, { onReply(it, ReplyKind.REPLY_ALL) }, { onReply(it, ReplyKind.FORWARD) },
                        mailbox, folder, uid, onBack, showImages, showMore, scope)
                }
            },
        )
    }) { pad ->
        Column(Modifier.padding(pad).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The error line is drawn above the message, even when a message has loaded.
            err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Nothing below is drawn until a message is present.
            val m = message.value ?: return@Column
            Text(m.from, style = MaterialTheme.typography.titleSmall)
            Text("To: ${m.to}" + if (m.cc.isNotBlank()) "\nCc: ${m.cc}" else "", style = MaterialTheme.typography.bodySmall)
            m.date?.let { Text(it.toString(), style = MaterialTheme.typography.bodySmall) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping a chip records the attachment, then opens the picker with its name as
                // the suggested file name. Sizes go through human, so 1536 bytes shows as "1.5
                // KB".
                m.attachments.forEach { a ->
                    AssistChip(onClick = { pending = a; saveTo.launch(a.name) }, label = { Text("${a.name} (${a.size.human()})") })
                }
            }
            val html = m.bodyHtml
            if (html != null) {
                // The WebView is created once. The update block reads showImages and html, so it
                // runs again when either changes, resetting image blocking and reloading the page.
                AndroidView({ WebView(it) }, Modifier.fillMaxWidth()) { web ->
                    web.settings.blockNetworkImage = !showImages.value
                    // A null base URL loads the HTML with no page origin. While showImages is
                    // false, blockNetworkImage stops images from being fetched over the network.
                    web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                }
            } else Text(m.bodyText.orEmpty())
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ComposeMail(
    scope: CoroutineScope, settings: Settings, mailbox: Mailbox, reply: ReplyContext?,
    onCancel: () -> Unit, onDone: () -> Unit,
) {
    // Fields start from the reply context, or empty for a new message. remember has no keys, so
    // typed text survives recomposition.
    val to = remember { mutableStateOf(reply?.toAddress.orEmpty()) }
    val cc = remember { mutableStateOf(reply?.cc.orEmpty()) }
    val subject = remember { mutableStateOf(reply?.subject.orEmpty()) }
    val body = remember { mutableStateOf(reply?.quoted.orEmpty()) }
    // The Cc field is shown at once when reply all has already filled it.
    val showCc = remember { mutableStateOf(cc.value.isNotBlank()) }
    val attachments = remember { mutableStateOf(emptyList<Mailbox.Attachment>()) }
    val sending = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val ctx = LocalContext.current
    // This one list pairs JSON keys with states, and both restoring and saving the draft walk it,
    // so a field added here is stored and restored under its key.
    val fields = listOf("to" to to, "cc" to cc, "subject" to subject, "body" to body)
    // A new message starts from the saved draft, and Cancel saves it again.
    if (reply == null) LaunchedEffect(Unit) {
        // Only replies skip the draft. Just the first value of the draft flow is read, and a
        // missing draft leaves the fields empty.
        val draft = settings.emailDraftJson.first() ?: return@LaunchedEffect
        val json = Json.parseToJsonElement(draft).jsonObject
        // A key missing from the stored object leaves its field as it was; attachments are never
        // part of the draft.
        fields.forEach { (k, s) -> json[k]?.jsonPrimitive?.content?.let { s.value = it } }
        // If the draft carried a Cc, its field is revealed.
        showCc.value = cc.value.isNotBlank()
    }
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        scope.launch { readPickedFiles(ctx, uris, attachments, err) }
    }
    // Cancel on a new message saves the four fields as a JSON object, or null when all four are
    // blank. For example, a subject of "Hi" alone saves
    // {"to":"","cc":"","subject":"Hi","body":""}. The save is launched on the scope passed in from
    // MailAccount, and onCancel runs without waiting for it.
    val cancel = {
        if (reply == null) scope.launch {
            settings.setEmailDraft(buildJsonObject { fields.forEach { (k, s) -> put(k, s.value) } }.toString()
                .takeIf { fields.any { it.second.value.isNotBlank() } })
        }
        onCancel()
    }
    // System Back runs cancel, the same lambda given to the top bar, so it saves the draft too.
    BackHandler(onBack = cancel)
    Scaffold(topBar = {
        ComposeMailTopBar(reply, cancel, pickFiles, sending, to, subject, scope, err, settings, onDone, mailbox, body, cc, attachments)
    }) { pad ->
        Column(Modifier.padding(pad).padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            MailField(to) { ToText() }
            // The Cc field stays hidden until asked for, unless it already has text.
            if (showCc.value) MailField(cc) { CcText() } else TextButton(onClick = { showCc.value = true }) { AddCcText() }
            MailField(subject) { SubjectText() }
            OutlinedTextField(body.value, { body.value = it }, Modifier.fillMaxWidth(), label = { BodyText() }, minLines = 8)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { AttachmentChips(attachments) }
        }
    }
}

@Composable
private fun MailField(state: MutableState<String>, label: @Composable () -> Unit) =
    OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = label, singleLine = true)
