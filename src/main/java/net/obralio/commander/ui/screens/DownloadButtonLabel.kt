/*
 * Labels a row-scoped download button from the shared cached-ISO state.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.obralio.commander.net.IsoRepository

@Composable
fun RowScope.DownloadButtonLabel(cached: MutableState<IsoRepository.CachedIso?>) {
    // Reading the state here makes this label recompose when the cache changes, so clearing the
    // cache switches it back to plain "Download".
    Text(if (cached.value == null) "Download" else "Download update")
}
