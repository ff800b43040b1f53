package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once when the object loads and then shared, so callers pass the same instance
 * on every recomposition.
 */
object FilesScreenComposables {
    internal val title: @Composable () -> Unit = { Text("Files") }

    internal val pathIcon: @Composable () -> Unit = { Icon(Icons.Default.Folder, "Folders") }

    internal val uploadIcon: @Composable () -> Unit = { Icon(Icons.Default.Upload, "Upload") }

    internal val pathLabel: @Composable () -> Unit = { Text("Path") }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    internal val goLabel: @Composable RowScope.() -> Unit = { Text("Go") }

    internal val parentLabel: @Composable () -> Unit = { Text("..") }

    /**
     * A null description marks this icon as decorative, so accessibility services skip it, unlike the
     * "Folders" icon above.
     */
    internal val folderIcon: @Composable () -> Unit = { Icon(Icons.Default.Folder, null) }

    internal val emptyHint: @Composable () -> Unit = { Text("Click Upload to send a file to this folder.") }

    internal val noBackendText: @Composable () -> Unit = { Text("Select a backend") }

    internal val openSettingsText: @Composable RowScope.() -> Unit = { Text("Open settings") }

    /**
     * Passes its RowScope receiver on to openSettingsText, so editing that text changes both.
     */
    internal val openSettingsButtonContent: @Composable RowScope.() -> Unit = { openSettingsText(this) }
}
