/*
 * Supplies constant placeholder text with no receiver, wrapped as
 * DevicesScreenLambdas.searchPlaceholder.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DevicesSearchPlaceholder: @Composable () -> Unit = {
    Text("Search devices")
}
