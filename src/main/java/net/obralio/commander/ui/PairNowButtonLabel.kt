/*
 * Fixed label text for the pair button; the RowScope receiver allows calls only inside row
 * content.
 */
package net.obralio.commander.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PairNowButtonLabel() {
    Text("Pair now")
}
