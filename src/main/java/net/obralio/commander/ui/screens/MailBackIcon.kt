/*
 * One shared object draws the back arrow and fits any slot that takes a no-argument composable
 * lambda.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MailBackIcon : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A null description leaves the arrow unannounced by screen readers, so it counts as
        // decorative.
        Icon(Icons.Default.ArrowBack, null)
    }
}
