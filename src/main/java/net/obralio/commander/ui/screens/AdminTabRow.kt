/*
 * Draws one Tab per TABS entry and keeps the selected position in a MutableIntState; each tap
 * writes that tab's index.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class AdminTabRow(private val tab: MutableIntState) {
    @Composable
    operator fun invoke() {
        TABS.forEachIndexed { i, t ->
            Tab(selected = adminScreenTab(tab) == i, onClick = { setAdminScreenTab(tab, i) }, text = { Text(t) })
        }
    }
}
