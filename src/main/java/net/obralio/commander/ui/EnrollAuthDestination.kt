/*
 * Renders the enrollment authentication screen for its route, passing only the shared navigation
 * controller and reading nothing from the back-stack entry.
 */
package net.obralio.commander.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.obralio.commander.ui.screens.EnrollAuthScreen

internal class EnrollAuthDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        EnrollAuthScreen(navController)
}
