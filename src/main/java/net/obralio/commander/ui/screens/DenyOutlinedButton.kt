/*
 * Internal "Deny" label, usable as button content anywhere within the same module.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DenyOutlinedButton: @Composable RowScope.() -> Unit = {
    Text("Deny")
}
