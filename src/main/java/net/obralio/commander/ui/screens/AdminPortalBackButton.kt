/*
 * Back button for the admin portal screen; a tap pops the NavController back stack and returns to
 * the previous destination.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal class AdminPortalBackButton(private val controller: NavController) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = { controller.popBackStack() }, content = { AdminPortalBackIcon() })
    }
}
