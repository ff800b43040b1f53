/*
 * RowScope button-content lambda that shows a hint that making a USB install stick needs no
 * pairing.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val PairWizardUsbHintButton: @Composable RowScope.() -> Unit = {
    Text("Just make an install USB stick — no pairing needed")
}
