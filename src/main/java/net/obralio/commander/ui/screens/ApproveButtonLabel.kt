/*
 * Renders the approve button's text from a shared busy flag, showing a progress wording instead of
 * "Approve" while the flag is true.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ApproveButtonLabel(val busy: MutableState<Boolean>) {
    @Composable
    fun invoke(
        scope: RowScope,
    ) {
        Text(if (isBusy(busy)) "Approving…" else "Approve")
    }
}
