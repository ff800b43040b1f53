/*
 * Draws the email icon with "Mail" as its content description, so accessibility services announce
 * it.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object DashboardMailIcon {
    @Composable
    operator fun invoke() {
        Icon(Icons.Default.Email, "Mail")
    }
}
