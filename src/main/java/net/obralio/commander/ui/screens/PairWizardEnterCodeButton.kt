/*
 * RowScope button-content lambda that shows the label "Enter code instead" inside a button row.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val PairWizardEnterCodeButton: @Composable RowScope.() -> Unit = { Text("Enter code instead") }
