/*
 * Shows hint text giving example search terms: status words such as FAILED or BOOT FAILURE, or a
 * hostname.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SearchPlaceholderLabel {
    @Composable
    operator fun invoke() {
        Text("Search (e.g. FAILED, BOOT FAILURE, a hostname)")
    }
}
