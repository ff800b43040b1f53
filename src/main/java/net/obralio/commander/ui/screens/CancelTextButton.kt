/*
 * Defines a "Cancel" button label whose private visibility limits it to this file alone.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val CancelTextButton: @Composable RowScope.() -> Unit = { Text("Cancel") }
