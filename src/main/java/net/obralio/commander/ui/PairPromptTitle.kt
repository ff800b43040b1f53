/*
 * Shows the fixed title text asking whether to pair a computer now.
 */
package net.obralio.commander.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun PairPromptTitle() {
    Text("Pair a computer now?")
}
