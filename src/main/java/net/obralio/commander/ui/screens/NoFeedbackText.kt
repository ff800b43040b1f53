/*
 * Empty-state message for a lazy list item, padded by 16 dp on every side.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver means this can only be called inside a lazy list's item block.
 */
internal val NoFeedbackText: @Composable LazyItemScope.() -> Unit = {
    Text("No feedback here.", modifier = Modifier.padding(16.dp))
}
