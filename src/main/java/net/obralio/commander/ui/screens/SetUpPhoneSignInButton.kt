/*
 * Label inviting phone sign-in setup, typed as RowScope content so it can be placed inside a
 * button.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SetUpPhoneSignInButton: @Composable RowScope.() -> Unit = {
    Text("Set up phone sign-in")
}
