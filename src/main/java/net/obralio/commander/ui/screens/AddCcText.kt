/*
 * Shows the fixed label "Add Cc"; as a RowScope extension, it can only be called inside a Row.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AddCcText() { Text("Add Cc") }
