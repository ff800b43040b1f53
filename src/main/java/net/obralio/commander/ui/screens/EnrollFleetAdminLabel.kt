/*
 * Shows the fixed label Fleet administrator with the ambient text style.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun EnrollFleetAdminLabel() {
    Text("Fleet administrator")
}
