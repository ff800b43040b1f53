/*
 * Shows the caption "Save PIN", or "Saving…" while busy is true; reading busy.value makes it
 * recompose whenever the flag changes.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.SaveButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "Saving…" else "Save PIN")
}
