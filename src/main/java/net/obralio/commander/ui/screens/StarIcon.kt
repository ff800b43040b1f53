/*
 * Draws the Material filled star icon, with "Star" as its content description for screen readers.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun StarIcon() { Icon(Icons.Default.Star, "Star") }
