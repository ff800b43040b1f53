/*
 * Supplies constant label text with a RowScope receiver, wrapped as
 * DevicesScreenLambdas.pairPhoneLabel.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DevicesPairPhoneLabel: @Composable RowScope.() -> Unit = {
    Text("Pair phone")
}
