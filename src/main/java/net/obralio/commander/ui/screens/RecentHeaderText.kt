/*
 * Section header "Recent" for a lazy list, styled with the theme's titleMedium typography.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Only the top gets 8 dp of padding, so the header is set apart from the item above it while its
 * sides and bottom stay flush.
 */
internal val RecentHeaderText: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Recent",
        modifier = Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.titleMedium,
    )
}
