/*
 * Shows the fixed text label "Subject" with the Material 3 Text composable.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun SubjectText() { Text("Subject") }
