/*
 * Holds the same "Cancel" label as CancelTextButton and is also private, so only code in this file
 * can reach it.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val CancelTextButtonAlt: @Composable RowScope.() -> Unit = { Text("Cancel") }
