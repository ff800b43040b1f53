/*
 * Two Compose gates in front of the app: a setup form that takes a PIN typed twice and hands it to
 * savePin, and an unlock form that hands the typed PIN to checkPin. Each form keeps its field
 * text, error line and busy flag in remembered MutableState. It passes those states themselves,
 * not their values, to the suspend helper it launches, so the helper can write results back and
 * the form recomposes. The busy flag disables the button while a launched call runs, so repeated
 * taps cannot start a second save or check. Private pieces give both forms the same centred
 * column, masked numeric field and error line.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.obralio.commander.CommanderApp

/** First run: the PIN is typed twice, then stored ([savePin]); [allowSkip] offers "Skip for now". */
@Composable
fun PinSetupScreen(onDone: () -> Unit, allowSkip: Boolean) {
    // Settings come from the application singleton rather than a parameter, so
    // CommanderApp.instance must already be set when this composes.
    val settings = CommanderApp.instance.settings
    // The scope belongs to this composition, so a save still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    val pin = remember { mutableStateOf("") }
    val confirmPin = remember { mutableStateOf("") }
    val err = remember { mutableStateOf("") }
    // busy goes to savePin as a MutableState; this composable only ever sets it to true and never
    // clears it itself.
    val busy = remember { mutableStateOf(false) }
    GateColumn {
        PinField(pin, LockScreenComposables.setupPinLabel)
        PinField(confirmPin, LockScreenComposables.confirmPinLabel)
        GateError(err)
        Button(onClick = {
            if (pin.value.isEmpty() || pin.value != confirmPin.value) {
                // An empty first field or any mismatch stops here with the message shown and
                // nothing saved. For example, "1234" against "1243" fails, and "" against "" fails
                // even though the two match.
                err.value = "Type the same PIN in both fields."
                return@Button
            }
            err.value = ""
            busy.value = true
            scope.launch { savePin(settings, pin, busy, onDone) }
        }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { SaveButtonLabel(busy) }
        // Skip calls onDone directly and stores nothing.
        if (allowSkip) TextButton(onClick = onDone, content = LockScreenComposables.skipLabel)
    }
}

/** The PIN gate on later starts: [checkPin] unlocks, counts failures and wipes at the limit. */
@Composable
fun LockScreen(onUnlocked: () -> Unit) {
    // LocalContext can only be read during composition, so the context is captured here and passed
    // to checkPin for use inside the coroutine.
    val ctx = LocalContext.current
    val settings = CommanderApp.instance.settings
    val scope = rememberCoroutineScope()
    val pin = remember { mutableStateOf("") }
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    GateColumn {
        PinField(pin, LockScreenComposables.lockPinLabel)
        GateError(err)
        // Unlike setup, the old error line stays visible here, because err is handed to checkPin
        // to overwrite. The enabled rule below means this button never sends an empty PIN.
        Button(onClick = {
            busy.value = true
            scope.launch { checkPin(settings, pin, err, busy, onUnlocked, ctx) }
        }, enabled = !busy.value && pin.value.isNotEmpty(), modifier = Modifier.fillMaxWidth()) { UnlockButtonLabel(busy) }
    }
}

@Composable
private fun GateColumn(content: @Composable () -> Unit) {
    // spacedBy with CenterVertically puts 16dp between children and centres the whole group
    // vertically.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}

@Composable
private fun PinField(value: MutableState<String>, label: @Composable () -> Unit) {
    // NumberPassword asks for a digit keyboard and the transformation masks what is shown, but the
    // stored text is whatever the keyboard sends; no digit filtering happens here.
    OutlinedTextField(
        value = value.value,
        onValueChange = { value.value = it },
        label = label,
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun GateError(err: MutableState<String>) {
    // An empty string means no error, so setting err to "" hides the line.
    if (err.value.isNotEmpty()) Text(err.value, color = MaterialTheme.colorScheme.error)
}
