/*
 * Maps a navigation back-stack entry to the admin screen, handing it the shared controller so that
 * screen can move to other routes itself.
 */
package net.obralio.commander.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.obralio.commander.ui.screens.AdminScreen

internal class AdminDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        AdminScreen(navController)
}
