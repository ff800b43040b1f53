/*
 * Opens the terminal screen for the device named in the back-stack entry, passing the shared
 * controller for later navigation.
 */
package net.obralio.commander.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.obralio.commander.ui.screens.TermScreen

internal class TermDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A route without a "deviceId" argument yields an empty string here instead of null.
        val deviceId = entry.arguments?.getString("deviceId").orEmpty()
        TermScreen(navController, deviceId)
    }
}
