/*
 * Stores a composable lambda that shows the fixed text "Archive".
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ArchiveLabel: @Composable () -> Unit = {
    Text("Archive")
}
