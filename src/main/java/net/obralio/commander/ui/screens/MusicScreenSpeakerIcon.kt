/*
 * Composable lambda that draws the Material speaker icon, which accessibility services describe as
 * "Play on Box".
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val MusicScreenSpeakerIcon = @Composable {
    Icon(Icons.Default.Speaker, "Play on Box")
}
