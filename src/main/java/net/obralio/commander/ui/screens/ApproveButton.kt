/*
 * Supplies the plain "Approve" label as RowScope content, which is the slot type that Material 3
 * buttons take.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ApproveButton: @Composable RowScope.() -> Unit = {
    Text("Approve")
}
