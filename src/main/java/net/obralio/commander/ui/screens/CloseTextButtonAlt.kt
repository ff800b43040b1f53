/*
 * Private "Close" label for a RowScope slot, visible only inside this file's own code.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val CloseTextButtonAlt: @Composable RowScope.() -> Unit = { Text("Close") }
