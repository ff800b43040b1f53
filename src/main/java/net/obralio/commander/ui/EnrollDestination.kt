/*
 * Maps a back-stack entry to the enrollment screen, handing over the navigation controller, which
 * is the only input this destination passes on.
 */
package net.obralio.commander.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.obralio.commander.ui.screens.EnrollScreen

internal class EnrollDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        EnrollScreen(navController)
}
