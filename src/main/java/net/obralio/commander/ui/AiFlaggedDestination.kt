/*
 * Opens the AI screen for the route's device with flaggedOnly set to true; apart from that flag it
 * matches AiDestination.
 */
package net.obralio.commander.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.obralio.commander.ui.screens.AiScreen

internal class AiFlaggedDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If the entry has no arguments or no "deviceId" key, orEmpty passes an empty string
        // rather than null.
        val deviceId = entry.arguments?.getString("deviceId").orEmpty()
        AiScreen(navController, deviceId, flaggedOnly = true)
    }
}
