/*
 * One-line "Save" label shaped to fill a button's RowScope content slot.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SaveTextButton: @Composable RowScope.() -> Unit = { Text("Save") }
