/*
 * Draws a back arrow that flips direction in right-to-left layouts. Its null description means
 * accessibility services do not announce it.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object DashboardBackIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
    }
}
