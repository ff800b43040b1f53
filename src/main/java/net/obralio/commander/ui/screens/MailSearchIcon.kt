/*
 * One shared object draws the search icon, described as "Search" for screen readers.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MailSearchIcon : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(Icons.Default.Search, "Search")
    }
}
