/*
 * Builds the dashboard for the device named in the back-stack entry, forwarding the shared
 * controller for any further navigation.
 */
package net.obralio.commander.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.obralio.commander.ui.screens.DashboardScreen

internal class DashboardDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // getString returns null when the key is absent, and orEmpty then supplies an empty
        // string, so the dashboard always gets a non-null id.
        val deviceId = entry.arguments?.getString("deviceId").orEmpty()
        DashboardScreen(navController, deviceId)
    }
}
