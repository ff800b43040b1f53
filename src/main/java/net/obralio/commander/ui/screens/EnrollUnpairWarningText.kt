/*
 * Shows a fixed warning that unpairing needs a new pairing code afterwards.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun EnrollUnpairWarningText() {
    // No line limit is set, so the long message wraps freely.
    Text("This unpairs the phone from the fleet. To use Commander again you'll need a new pairing code from your FreezeOS portal or device.")
}
