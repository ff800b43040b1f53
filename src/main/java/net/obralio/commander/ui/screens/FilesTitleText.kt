/*
 * Shows the fixed screen title Files.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun FilesTitleText() {
    // maxLines = 1 keeps the title on one line, cutting off any overflow.
    Text("Files", maxLines = 1)
}
