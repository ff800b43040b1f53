/*
 * Draws the Material attach-file icon, with "Attach" as its content description for screen
 * readers.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun AttachIcon() { Icon(Icons.Default.AttachFile, "Attach") }
