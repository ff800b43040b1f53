/*
 * Private "Decline" label whose RowScope receiver means it can only be invoked from a row-scoped
 * slot such as button content.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val DeclineOutlinedButton: @Composable RowScope.() -> Unit = {
    Text("Decline")
}
