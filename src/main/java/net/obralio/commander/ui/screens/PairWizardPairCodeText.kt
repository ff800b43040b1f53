/*
 * Composable lambda that always shows the fixed text "Pair code".
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val PairWizardPairCodeText = @Composable {
    Text("Pair code")
}
