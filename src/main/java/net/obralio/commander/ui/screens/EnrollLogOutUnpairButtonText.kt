/*
 * Shows the fixed label for logging out by unpairing, callable only inside a RowScope.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.EnrollLogOutUnpairButtonText() {
    Text("Log out (unpair this phone)")
}
