/*
 * One shared object draws the refresh icon, described as "Refresh" for screen readers.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Implementing the function type lets this object be passed straight into a composable slot, with
 * no wrapping lambda.
 */
internal object MailRefreshIcon : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(Icons.Default.Refresh, "Refresh")
    }
}
