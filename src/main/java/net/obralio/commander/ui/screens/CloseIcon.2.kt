package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Same Close glyph as RemoveIcon, but at the default 24.dp with "Close" label.
 */
@Composable
internal fun CloseIcon() { Icon(Icons.Default.Close, "Close") }
