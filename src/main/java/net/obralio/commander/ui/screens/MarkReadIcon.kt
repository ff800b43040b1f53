/*
 * Draws the Material mark-email-read icon, with "Mark read" as its content description for screen
 * readers.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun MarkReadIcon() { Icon(Icons.Default.MarkEmailRead, "Mark read") }
