/*
 * Stores a composable lambda that shows the fixed text "Move to Junk".
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val MoveToJunkLabel: @Composable () -> Unit = {
    Text("Move to Junk")
}
