/*
 * Builds the navigation destination content that opens the tools screen for the device named in
 * the back-stack entry's arguments.
 */
package net.obralio.commander.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import net.obralio.commander.ui.screens.ToolsScreen

internal fun AppNavToolsDestination(
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { br ->
    ToolsScreen(
        nav,
        br.arguments?.getString("deviceId").orEmpty(),
    )
}
