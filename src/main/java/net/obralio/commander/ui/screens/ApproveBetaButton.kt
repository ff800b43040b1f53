/*
 * Holds the "Approve beta" label as composable content for a button's RowScope slot.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ApproveBetaButton: @Composable RowScope.() -> Unit = {
    Text("Approve beta")
}
