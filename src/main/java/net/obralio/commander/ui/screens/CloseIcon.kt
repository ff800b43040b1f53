/*
 * Draws the Material Close icon in two forms, which differ only in their content description.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Lambda form, with no content description.
 */
internal val CloseIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, null)
}

/**
 * Function form, described as "Close" for accessibility.
 */
@Composable
internal fun CloseIcon() { Icon(Icons.Default.Close, "Close") }
