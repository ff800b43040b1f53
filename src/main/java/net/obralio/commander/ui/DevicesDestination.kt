/*
 * Maps a back-stack entry to the devices list screen; only the navigation controller is passed on,
 * since this route takes no arguments here.
 */
package net.obralio.commander.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.obralio.commander.ui.screens.DevicesScreen

internal class DevicesDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        DevicesScreen(navController)
}
