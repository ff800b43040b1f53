/*
 * Opens the AI screen for the device named in the route, with flaggedOnly set to false;
 * AiFlaggedDestination is the same call with it set to true.
 */
package net.obralio.commander.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.obralio.commander.ui.screens.AiScreen

internal class AiDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // orEmpty turns a missing arguments bundle or a missing "deviceId" key into an empty
        // string, so the screen never gets null.
        val deviceId = entry.arguments?.getString("deviceId").orEmpty()
        AiScreen(navController, deviceId, flaggedOnly = false)
    }
}
