/*
 * Opens the music screen for the device named in the route arguments, forwarding the shared
 * navigation controller.
 */
package net.obralio.commander.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.obralio.commander.ui.screens.MusicScreen

internal class MusicDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // orEmpty makes an absent "deviceId" argument arrive as an empty string, so MusicScreen's
        // id is non-null.
        val deviceId = entry.arguments?.getString("deviceId").orEmpty()
        MusicScreen(navController, deviceId)
    }
}
