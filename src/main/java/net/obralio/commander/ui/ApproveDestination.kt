/*
 * Opens the approval screen for the challenge id carried in the route, forwarding the controller
 * so the screen can navigate once it is done.
 */
package net.obralio.commander.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.obralio.commander.ui.screens.ApproveScreen

internal class ApproveDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A route without a "challengeId" argument still reaches the screen, with an empty string
        // in place of the id.
        val challengeId = entry.arguments?.getString("challengeId").orEmpty()
        ApproveScreen(navController, challengeId)
    }
}
