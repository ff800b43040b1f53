/*
 * Stores a composable lambda that shows the fixed text "Show remote images".
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ShowRemoteImagesLabel: @Composable () -> Unit = {
    Text("Show remote images")
}
