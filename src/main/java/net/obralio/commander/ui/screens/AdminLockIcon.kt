/*
 * Draws the Material lock icon when the object is invoked like a composable function.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object AdminLockIcon {
    @Composable
    operator fun invoke() {
        // Accessibility services announce the description "Lock admin".
        Icon(Icons.Default.Lock, "Lock admin")
    }
}
