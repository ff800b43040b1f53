/*
 * Renders the title as a fixed string with the ambient text style.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The log-out dialog's title.
 */
@Composable
internal fun EnrollLogOutDialogTitle() {
    Text("Log out?")
}
