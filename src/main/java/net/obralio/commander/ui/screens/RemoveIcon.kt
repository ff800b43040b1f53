/*
 * Draws the Material close icon, described as "Remove" for accessibility; the size modifier fixes
 * it at 14 dp square instead of Material's default 24 dp icon.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RemoveIcon() { Icon(Icons.Default.Close, "Remove", modifier = Modifier.size(14.dp)) }
