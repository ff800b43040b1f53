/*
 * Renders the sign-in button's text, which switches to a connecting message while the shared
 * testing flag is true.
 */
package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.mailSetupButtonLabel(testing: MutableState<Boolean>) {
    Text(if (testing.value) "Connecting…" else "Sign in")
}
