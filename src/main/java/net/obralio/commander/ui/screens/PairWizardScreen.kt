/*
 * Runs a three-step pairing flow in Compose: the user scans a QR or types an eight-character code,
 * the code is redeemed with the relay, and a confirmation leads on to the device list.
 * PairWizardScreen owns all wizard state (step, code, label, busy flag, error, paired label) as
 * remembered Compose state. It passes plain values and callbacks down to the three step
 * composables, which keep no state beyond the code field's cursor. Both the scanner result and the
 * Pair button go through doRedeem, which runs in the screen's coroutine scope and writes results
 * back only through the setter lambdas it is given. extractPairCode reduces scanned text to the
 * same uppercase eight-character form the typed field produces, so both paths redeem identical
 * input.
 */
package net.obralio.commander.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.obralio.commander.CommanderApp
import net.obralio.commander.data.Settings
import net.obralio.commander.net.RelayClient
import net.obralio.commander.ui.Routes
import net.obralio.commander.ui.SkipButtonLabel

/**
 * The same constant is shown on screen, opened and copied, so the three always agree.
 */
private const val PORTAL_URL = "https://portal.example/pair.php"

/**
 * First-run pair wizard. Three steps:
 *  1) Choose: scan QR or type code
 *  2) Code entry: type the code and an optional device label
 *  3) Done: show the paired label + finish
 *
 * On success: setBearer(token), update the relay URL when the returned
 * fleetUrl is allowed, then show step 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PairWizardScreen(nav: NavController) {
    // Step is kept as a MutableState object as well as a delegated var, so the navigation button
    // can be handed the state itself rather than a snapshot value; successLabelState below is kept
    // the same way.
    val stepState = remember { mutableStateOf(1) }
    var step by stepState
    var code by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }
    var working by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    val successLabelState = remember { mutableStateOf<String?>(null) }
    var successLabel by successLabelState
    val scope = rememberCoroutineScope()
    // These settings are handed to doRedeem, which writes the bearer, its rotation time and the
    // relay base URL into them.
    val settings = CommanderApp.instance.settings

    // QR scanner (zxing-android-embedded).
    val scannerLauncher = rememberLauncherForActivityResult(
        contract = ScanContract(),
    ) { result: ScanIntentResult ->
        val raw = result.contents ?: return@rememberLauncherForActivityResult
        val parsed = extractPairCode(raw)
        if (parsed != null) {
            // The code is stored before redeeming, so if redemption fails and doRedeem moves to
            // step 2, the field already shows what was scanned.
            code = parsed
            // Auto-jump to redeem on a clean scan
            doRedeem(scope, settings, { working = it }, { errorMsg = it }, { label }, { successLabel = it }, { step = it }, parsed)
        } else {
            // A QR that yields no eight-character code opens step 2 with this error, so the user
            // can type the code instead.
            errorMsg = "That QR isn't a FreezeOS pairing code."
            step = 2
        }
    }

    // The scanner accepts only QR codes, with no beep and orientation unlocked; the result arrives
    // in scannerLauncher's callback above, not here.
    fun launchScan() {
        val options = ScanOptions()
            .setDesiredBarcodeFormats("QR_CODE")
            .setPrompt("Point at the pairing QR")
            .setBeepEnabled(false)
            .setOrientationLocked(false)
        scannerLauncher.launch(options)
    }

    Scaffold(topBar = { TopAppBar(title = PairWizardPairPhoneText, navigationIcon = { PairWizardNavButton(nav, stepState, successLabelState) }) }) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(20.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            StepIndicator(step, total = 3)

            // The lambda switches on s, the animated target, rather than on step, so during the
            // fade the outgoing and incoming content each render their own step.
            AnimatedContent(targetState = step, transitionSpec = { fadeIn() togetherWith fadeOut() }, label = "step") { s ->
                when (s) {
                    // Skip and Done both go to the device list and pop the pair route inclusively,
                    // so Back from there does not return to the wizard; the USB route is pushed on
                    // top, leaving the wizard on the back stack.
                    1 -> Step1Choose(
                        onScan = { launchScan() },
                        onManual = { step = 2 },
                        onSkip = { nav.navigate(Routes.DEVICES) { popUpTo(Routes.PAIR) { inclusive = true } } },
                        onUsb = { nav.navigate(Routes.USB_WRITER) },
                    )
                    // onCodeChange applies the same uppercase, letters-or-digits, eight-character
                    // cap as the field itself, so code never holds more than eight such
                    // characters; Pair redeems whatever code holds when tapped.
                    2 -> Step2Code(
                        code = code,
                        onCodeChange = { code = it.uppercase().filter { c -> c.isLetterOrDigit() }.take(8) },
                        label = label,
                        onLabelChange = { label = it },
                        working = working,
                        error = errorMsg,
                        onSubmit = { doRedeem(scope, settings, { working = it }, { errorMsg = it }, { label }, { successLabel = it }, { step = it }, code) },
                        onScan = { launchScan() },
                    )
                    // successLabel is null when the relay returned no label, and then
                    // "(unlabeled)" is shown.
                    3 -> Step3Done(
                        label = successLabel ?: "(unlabeled)",
                        onDone = {
                            nav.navigate(Routes.DEVICES) { popUpTo(Routes.PAIR) { inclusive = true } }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Draws total equal-width bars 4 dp high; bar i uses the primary colour when i ≤ step, so at step
 * 2 of 3 the first two bars are primary and the third surfaceVariant.
 */
@Composable
private fun StepIndicator(step: Int, total: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        (1..total).forEach { i ->
            Box(modifier = Modifier.weight(1f).height(4.dp)) {
                Surface(
                    color = if (i <= step) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                    modifier = Modifier.fillMaxSize(),
                ) {}
            }
        }
    }
}

/**
 * Stateless first step: shows the portal address with open and copy actions, then four buttons
 * that only call the callbacks given; onSkip and onUsb default to doing nothing.
 */
@Composable
private fun Step1Choose(
    onScan: () -> Unit,
    onManual: () -> Unit,
    onSkip: () -> Unit = {},
    onUsb: () -> Unit = {},
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Pair with your account", style = MaterialTheme.typography.titleLarge)
        Text(
            "On a computer, open the FreezeOS portal and go to Companion App → Pair Your Phone. You'll see a QR code and a short code. Scan the QR below, or enter the code by hand.",
            style = MaterialTheme.typography.bodyMedium,
        )

        // Direct link to the pair page — opens via LocalUriHandler, with an
        // explicit ACTION_VIEW intent as fallback if that throws. Also offers
        // a copy-to-clipboard option.
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("Pairing page", style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(4.dp))
                Text(
                    PORTAL_URL,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontFamily = FontFamily.Monospace,
                )
                Spacer(Modifier.height(12.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = {
                        runCatching { uriHandler.openUri(PORTAL_URL) }
                            .onFailure {
                                // Fallback — explicit ACTION_VIEW intent so we route
                                // through whatever app the user has bound for HTTPS.
                                val intent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(PORTAL_URL),
                                ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                                // FLAG_ACTIVITY_NEW_TASK lets the intent start even when this
                                // context is not an Activity. With no app for web links the
                                // button does nothing; the address stays on screen to copy.
                                runCatching { context.startActivity(intent) }
                            }
                    }, content = PairWizardOpenButtonContent)
                    // The address goes onto the system clipboard as a plain-text clip labelled
                    // "portal"; no confirmation is shown here.
                    OutlinedButton(onClick = {
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE)
                            as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("portal", PORTAL_URL))
                    }, content = UsbWriterCopyIconLabel.content)
                }
            }
        }

        // The weighted spacer takes the free height and pushes the action buttons to the bottom of
        // the column.
        Spacer(Modifier.weight(1f))
        Button(onClick = onScan, modifier = Modifier.fillMaxWidth(), content = PairWizardScanQrButton)
        OutlinedButton(onClick = onManual, modifier = Modifier.fillMaxWidth(), content = PairWizardEnterCodeButton)
        OutlinedButton(onClick = onUsb, modifier = Modifier.fillMaxWidth(), content = PairWizardUsbHintButton)
        TextButton(onClick = onSkip, modifier = Modifier.fillMaxWidth()) { SkipButtonLabel() }
    }
}

/**
 * Renders code entry from the values passed in; apart from the code field's own TextFieldValue it
 * holds no state, and every edit goes upward through onCodeChange and onLabelChange.
 */
@Composable
private fun Step2Code(
    code: String,
    onCodeChange: (String) -> Unit,
    label: String,
    onLabelChange: (String) -> Unit,
    working: Boolean,
    error: String?,
    onSubmit: () -> Unit,
    onScan: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Enter your code", style = MaterialTheme.typography.titleLarge)
        Text(
            "Type the 8-character code from the pairing page. Codes expire after 10 minutes.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // QR scan button — works whether the QR encodes the deep link or
        // just the bare code.
        TextButton(onClick = onScan, content = PairWizardScanQrTextButton)

        // The underlying value is the plain 8-char code; the visual
        // transformation renders it as two groups of 4 (ABCD-EFGH) without
        // inserting "-" into the value itself.
        //
        // The field keeps its own TextFieldValue so the cursor position is
        // restored to the post-edit character index and typing in the middle
        // doesn't snap to the end.
        var fieldValue by remember { mutableStateOf(TextFieldValue(code, TextRange(code.length))) }
        // External code changes (e.g. from a scan) reset the field — without
        // this the visible value drifts from the raw state.
        if (fieldValue.text != code) {
            fieldValue = TextFieldValue(code, TextRange(code.length))
        }
        // Example: editing to "ab-cd" with the cursor after c gives filtered "ABCD", rawCursor 4
        // and three allowed characters in "ab-c", so the cursor lands after C at index 3; pasting
        // nine letters keeps eight and clamps the cursor from 9 to 8.
        OutlinedTextField(
            value = fieldValue,
            onValueChange = { next ->
                // Filter to allowed chars + cap to 8 (no separator inserted
                // into the underlying — separator is render-only).
                val filtered = next.text.uppercase().filter { it.isLetterOrDigit() }.take(8)
                // Map the requested cursor position back into the filtered
                // string so mid-edit positions stay sensible. We compute
                // how many allowed chars sit at-or-before the requested
                // cursor in the raw input, then clamp to filtered length.
                val rawCursor = next.selection.end.coerceIn(0, next.text.length)
                val charsBeforeCursor = next.text.take(rawCursor)
                    .count { it.isLetterOrDigit() }
                    .coerceAtMost(filtered.length)
                fieldValue = TextFieldValue(filtered, TextRange(charsBeforeCursor))
                onCodeChange(filtered)
            },
            label = PairWizardPairCodeText,
            placeholder = PairWizardCodeText,
            textStyle = MaterialTheme.typography.headlineSmall.copy(
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
            ),
            singleLine = true,
            visualTransformation = PairCodeVisual,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrect = false,
                keyboardType = KeyboardType.Ascii,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        // The label is passed through unfiltered; doRedeem trims it and sends null when it is
        // blank.
        OutlinedTextField(
            value = label,
            onValueChange = onLabelChange,
            label = PairWizardPhoneLabelText,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The error box appears only while an error is set; doRedeem clears it at the start of
        // each attempt.
        if (error != null) {
            Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth()) {
                Text(error, modifier = Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Spacer(Modifier.weight(1f))
        // Pairing is enabled only with exactly eight characters and no redemption in flight, so a
        // second submit cannot start while one is running.
        Button(onClick = onSubmit, enabled = code.length == 8 && !working, modifier = Modifier.fillMaxWidth()) {
            if (working) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                Spacer(Modifier.width(8.dp))
                Text("Pairing…")
            } else Text("Pair")
        }
    }
}

/**
 * Confirmation step: shows the label passed in and a single button that calls onDone.
 */
@Composable
private fun Step3Done(label: String, onDone: () -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.fillMaxSize(),
    ) {
        Spacer(Modifier.height(40.dp))
        Icon(
            Icons.Default.CheckCircle,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(96.dp),
        )
        Text("Paired as \"$label\"", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Your phone is now linked to your account. Every device you own shows up in the list, sorted by most recent check-in — a green dot means it's online right now.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.weight(1f))
        Button(onClick = onDone, modifier = Modifier.fillMaxWidth(), content = PairWizardDoneButton)
    }
}

/**
 * Redeems rawCode in a coroutine on scope and reports back only through the setter lambdas, so the
 * scan callback and the Pair button can share it. The coroutine comes from rememberCoroutineScope,
 * so it is cancelled if the screen leaves composition. The busy flag is raised and the old error
 * cleared before any network call, and the finally block lowers the flag whether redemption
 * succeeds or throws.
 */
private fun doRedeem(
    scope: CoroutineScope,
    settings: Settings,
    setWorking: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    getLabel: () -> String,
    setSuccessLabel: (String?) -> Unit,
    setStep: (Int) -> Unit,
    rawCode: String,
) {
    scope.launch {
        setWorking(true); setError(null)
        try {
            // Reset to the default endpoint before redeeming.
            settings.setRelayBaseUrl(Settings.DEFAULT_RELAY_URL)
            // The relay is invalidated after each base-URL write: here after the reset, and again
            // below once a fleet URL may have been applied.
            CommanderApp.instance.relay.invalidate()
            // getLabel is called here inside the coroutine, so it yields the label as it stands at
            // redemption time; the code is trimmed and a blank label is sent as null.
            val res = CommanderApp.instance.relay.redeemPairCode(
                code = rawCode.trim(),
                deviceName = getLabel().trim().ifBlank { null },
            )
            // The bearer is stored together with the current wall-clock time in milliseconds as
            // its rotation time.
            settings.setBearer(res.bearerToken)
            settings.setBearerRotatedAt(System.currentTimeMillis())
            // A missing fleetUrl, or one that RelayClient.isAllowedFleetUrl rejects, leaves the
            // default relay URL set above in place.
            res.fleetUrl?.let { url ->
                if (RelayClient.isAllowedFleetUrl(url)) {
                    settings.setRelayBaseUrl(url)
                }
            }
            CommanderApp.instance.relay.invalidate()
            // The label is written before moving to step 3, so the done screen has it as soon as
            // it shows.
            setSuccessLabel(res.label)
            setStep(3)
        } catch (e: Exception) {
            // Any exception shows its message, or "Pair failed" when it has none, and returns to
            // step 2; a failed redemption started by a scan from step 1 lands on the code field
            // this way.
            setError(e.message ?: "Pair failed")
            // Reporting is wrapped in runCatching, so a failure there cannot replace the error
            // shown or escape the coroutine.
            runCatching { CommanderApp.instance.logForwarder.reportError("PAIR", e, "PairWizard") }
            setStep(2)
        } finally {
            setWorking(false)
        }
    }
}

/** Extract `XXXX-XXXX` (or `XXXXXXXX`) pairing code from a scanned QR payload. */
private fun extractPairCode(scanned: String): String? {
    // Match either a trailing param ?code=XXXX-XXXX or a bare XXXX-XXXX string.
    val paramMatch = Regex("[?&]code=([A-Za-z0-9-]+)").find(scanned)
    // With a code parameter, only its value is used; otherwise the whole payload is filtered. For
    // example "?code=abcd-efgh" and bare "abcd-efgh" both yield "ABCDEFGH", while an address with
    // no code parameter keeps all its letters and digits and fails unless exactly eight remain.
    val candidate = (paramMatch?.groupValues?.get(1) ?: scanned).uppercase()
        .filter { it.isLetterOrDigit() }
    // Anything other than exactly eight letters or digits after filtering gives null, which the
    // scanner callback treats as not a pairing code.
    return if (candidate.length == 8) candidate else null
}
