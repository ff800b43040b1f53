/*
 * Renders the USB writer screen for its route, forwarding the navigation controller while leaving
 * the back-stack entry and animation scope unread.
 */
package net.obralio.commander.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.obralio.commander.ui.screens.UsbWriterScreen

internal class UsbWriterDestination(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) =
        UsbWriterScreen(navController)
}
