/*
 * Stores a composable lambda that shows the fixed text "Email address".
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val EmailAddressLabel: @Composable () -> Unit = {
    Text("Email address")
}
