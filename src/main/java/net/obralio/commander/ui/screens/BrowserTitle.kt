/*
 * Holds the browser screen's fixed title text as a composable slot.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val BrowserTitle: @Composable () -> Unit = {
    Text("Browser")
}
