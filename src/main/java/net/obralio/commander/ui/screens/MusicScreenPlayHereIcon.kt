/*
 * Draws a headphones icon for the Music screen's play-here action, which screen readers announce
 * as "Play here".
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val MusicScreenPlayHereIcon: @Composable () -> Unit = {
  Icon(imageVector = Icons.Default.Headphones, contentDescription = "Play here")
}
