/*
 * Shows "Unlock", or "Checking…" while busy is true; checkPin sets busy back to false on each
 * return path, restoring "Unlock".
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.UnlockButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "Checking…" else "Unlock")
}
