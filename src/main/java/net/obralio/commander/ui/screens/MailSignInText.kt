/*
 * One shared object renders the fixed "Sign in to mail" text for a no-argument composable slot.
 */
package net.obralio.commander.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MailSignInText : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text("Sign in to mail")
    }
}
