/*
 * Shows the admin portal screen for a back-stack entry, passing along the controller and the
 * route's optional page.
 */
package net.obralio.commander.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.obralio.commander.ui.screens.AdminPortalScreen

internal class AdminPortalDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Stays null when the entry has no arguments or no "page" key, and AdminPortalScreen
        // receives that null unchanged.
        val page = entry.arguments?.getString("page")
        AdminPortalScreen(navController, page)
    }
}
