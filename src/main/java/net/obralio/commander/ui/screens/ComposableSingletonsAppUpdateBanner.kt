/*
 * Stores the Update label once as a RowScope composable, which fits a button's content slot.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsAppUpdateBanner {
    internal val updateLabel: @Composable RowScope.() -> Unit = { Text("Update") }
}
