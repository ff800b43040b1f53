/*
 * Draws the Material send icon, with "Send" as its content description for screen readers.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun SendIcon() { Icon(Icons.Default.Send, "Send") }
