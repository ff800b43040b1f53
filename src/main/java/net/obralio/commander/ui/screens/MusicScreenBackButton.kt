/*
 * Draws the music screen's back icon button; a click pops the navigation back stack and returns to
 * the previous destination if one exists.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal class MusicScreenBackButton(
    private val nav: NavController,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = { nav.popBackStack() },
        ) {
            backButtonIcon()
        }
    }
}
