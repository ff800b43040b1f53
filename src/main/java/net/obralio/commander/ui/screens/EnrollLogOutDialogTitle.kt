package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * As a private top-level function, this is visible only within this file.
 */
@Composable
private fun EnrollLogOutDialogTitle() {
    Text("Log out?")
}
