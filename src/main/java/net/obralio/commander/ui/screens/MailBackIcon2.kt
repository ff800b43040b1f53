/*
 * Draws the same back arrow as MailBackIcon, but as its own object, so either can change alone.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MailBackIcon2 : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null description makes the icon decorative for accessibility services.
        Icon(Icons.Default.ArrowBack, null)
    }
}
