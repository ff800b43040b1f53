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
    internal val lambda_1: @Composable () -> Unit = { Text("Files") }

    internal val lambda_2: @Composable () -> Unit = { Icon(Icons.Default.Folder, "Folders") }

    internal val lambda_3: @Composable () -> Unit = { Icon(Icons.Default.Upload, "Upload") }

    internal val lambda_4: @Composable () -> Unit = { Text("Path") }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    internal val lambda_5: @Composable RowScope.() -> Unit = { Text("Go") }

    internal val lambda_6: @Composable () -> Unit = { Text("..") }

    /**
     * A null description marks this icon as decorative, so accessibility services skip it, unlike the
     * "Folders" icon above.
     */
    internal val lambda_7: @Composable () -> Unit = { Icon(Icons.Default.Folder, null) }

    internal val lambda_8: @Composable () -> Unit = { Text("Click Upload to send a file to this folder.") }

    internal val lambda_9: @Composable () -> Unit = { Text("Select a backend") }

    internal val lambda_10: @Composable RowScope.() -> Unit = { Text("Open settings") }

    /**
     * Passes its RowScope receiver on to lambda_10, so editing that text changes both.
     */
    internal val lambda_11: @Composable RowScope.() -> Unit = { lambda_10(this) }
}
