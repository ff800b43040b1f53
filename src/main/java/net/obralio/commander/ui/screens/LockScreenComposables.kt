package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object LockScreenComposables {
    internal val lockPinLabel: @Composable () -> Unit = { Text("PIN") }

    /**
     * This has the same text as lockPinLabel but is a separate instance, so changing one leaves
     * the other as it is.
     */
    internal val setupPinLabel: @Composable () -> Unit = { Text("PIN") }

    internal val confirmPinLabel: @Composable () -> Unit = { Text("Confirm PIN") }

    /**
     * The RowScope receiver lets this fill a Material3 button's content slot.
     */
    internal val skipLabel: @Composable RowScope.() -> Unit = { Text("Skip for now") }
}
