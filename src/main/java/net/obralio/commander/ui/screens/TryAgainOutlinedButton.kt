/*
 * Internal "Try again" label for a RowScope button slot, reachable from anywhere in this module.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val TryAgainOutlinedButton: @Composable RowScope.() -> Unit = {
    Text("Try again")
}
