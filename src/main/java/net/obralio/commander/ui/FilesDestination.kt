/*
 * Shows the file browser for the device named in the route arguments, forwarding the controller so
 * the screen can navigate elsewhere.
 */
package net.obralio.commander.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.obralio.commander.ui.screens.FilesScreen

internal class FilesDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or "deviceId" key becomes an empty string through orEmpty,
        // never null.
        val deviceId = entry.arguments?.getString("deviceId").orEmpty()
        FilesScreen(navController, deviceId)
    }
}
