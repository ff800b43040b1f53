/*
 * Shows "Resume" followed by the host name, and shows nothing while resumableHost is null.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ResumeButtonContent(resumableHost: MutableState<String?>) {
    // Shown only while a host is known.
    resumableHost.value?.let { Text("Resume $it") }
}
