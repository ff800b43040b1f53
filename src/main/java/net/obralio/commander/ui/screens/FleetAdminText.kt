/*
 * Emits the "Fleet admin" text through a composable with no receiver scope.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val FleetAdminText: @Composable () -> Unit = {
    Text("Fleet admin")
}
