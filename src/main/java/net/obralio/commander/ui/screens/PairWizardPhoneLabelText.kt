/*
 * Composable lambda that shows the fixed label "Phone label (optional)".
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val PairWizardPhoneLabelText = @Composable {
    Text("Phone label (optional)")
}
