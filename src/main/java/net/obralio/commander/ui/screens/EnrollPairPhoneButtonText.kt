/*
 * Shows the fixed text Pair phone, callable only inside a RowScope.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.EnrollPairPhoneButtonText() {
    Text("Pair phone")
}
