/*
 * RowScope button content that places an icon and the "Open" label next to each other.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The row lays its children out horizontally, so the 18dp icon, a 6dp gap and the text appear from
 * start to end.
 */
internal val PairWizardOpenButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.OpenInBrowser, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Open")
}
