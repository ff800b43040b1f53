/*
 * Draws the Material Archive icon in two forms, which differ only in their content description.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Lambda form, with no content description.
 */
internal val ArchiveIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Archive, null)
}

/**
 * Function form, described as "Archive" for accessibility.
 */
@Composable
internal fun ArchiveIcon() { Icon(Icons.Default.Archive, "Archive") }
