package net.obralio.commander.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/**
 * App bar action that pops one destination off the back stack.
 */
private class MusicScreenBackButton(
    private val nav: NavController,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = { nav.popBackStack() },
        ) {
            backButtonIcon()
        }
    }
}
