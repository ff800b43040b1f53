/*
 * Renders an icon button with a close icon that calls onClose when tapped.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.obralio.commander.R

@Composable
internal fun FolderListCloseButton(onClose: () -> Unit) {
    IconButton(onClick = onClose) {
        // The content description comes from a localized string resource so screen readers can
        // announce the button.
        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.common_close))
    }
}
