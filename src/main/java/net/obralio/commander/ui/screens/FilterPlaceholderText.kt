/*
 * Placeholder text for a filter field, written as a composable slot with no receiver.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val FilterPlaceholderText: @Composable () -> Unit = {
    Text("Filter by name, owner, model")
}
