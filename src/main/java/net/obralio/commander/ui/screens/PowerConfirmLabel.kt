package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The "Yes, <action>" label of the confirm dialog. */
@Composable
fun androidx.compose.foundation.layout.RowScope.PowerConfirmLabel(
    confirmAction: androidx.compose.runtime.MutableState<String>,
) {
    // Reading the state here recomposes the label when the action changes.
    Text("Yes, ${confirmAction.value}")
}
