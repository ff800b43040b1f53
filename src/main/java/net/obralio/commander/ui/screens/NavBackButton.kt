/*
 * Top-bar back arrow that pops the navigation back stack when tapped.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

internal class NavBackButton(private val nav: NavController) {
    @Composable
    operator fun invoke() {
        // "Back" is the icon's content description for accessibility services, and the Boolean
        // that popBackStack returns is ignored.
        IconButton({ nav.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
    }
}
