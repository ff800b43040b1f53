/*
 * Composable lambda that always shows the fixed text "ABCD-EFGH".
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val PairWizardCodeText = @Composable {
    Text("ABCD-EFGH")
}
