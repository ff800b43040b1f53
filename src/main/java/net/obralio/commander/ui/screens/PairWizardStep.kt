/*
 * Renders the pairing wizard page for targetStep and wires each page's callbacks to the shared
 * state holders passed in. Step 1 offers three routes: launching the scanner, moving to manual
 * entry by setting step to 2, or opening usb_writer. Step 2 edits code and label and hands
 * redemption to doRedeem with the current code; step 3 shows the result and resets navigation to
 * devices.
 */
package net.obralio.commander.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CoroutineScope
import net.obralio.commander.data.Settings

@Composable
fun PairWizardStep(
    targetStep: Int,
    scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    step: MutableState<Int>,
    nav: NavController,
    code: MutableState<String>,
    label: MutableState<String>,
    working: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    scope: CoroutineScope,
    settings: Settings,
    successLabel: MutableState<String?>
) {
    // Any targetStep other than 1, 2 or 3 renders nothing.
    when (targetStep) {
        1 -> {
            Step1Choose(
                onScan = { launchScan(scanLauncher) },
                onCopyPaste = { step.value = 2 },
                onUsb = { nav.navigate("usb_writer") }
            )
        }
        2 -> {
            Step2Code(
                code = code.value,
                onCodeChange = { code.value = it },
                label = label.value,
                onLabelChange = { label.value = it },
                working = working.value,
                error = errorMsg.value,
                onRedeem = {
                    doRedeem(scope, settings, working, errorMsg, label, successLabel, step, code.value)
                },
                onScanQr = { launchScan(scanLauncher) }
            )
        }
        3 -> {
            // Falls back to "Phone" when no success label has been set.
            Step3Done(label = successLabel.value ?: "Phone") {
                // Clears the entire back stack so back cannot return into the wizard.
                nav.navigate("devices") { popUpTo(0) { inclusive = true } }
            }
        }
    }
}
