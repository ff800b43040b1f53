/*
 * Stores a composable lambda that shows a fixed example email address as text.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ExampleAddressLabel: @Composable () -> Unit = {
    Text("you@mail.example")
}
