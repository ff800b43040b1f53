package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val LockPinLabel: @Composable () -> Unit = { Text("PIN") }

/**
 * This has the same text as LockPinLabel but is a separate instance, so changing one leaves the other
 * as it is.
 */
private val PinSetupPinLabel: @Composable () -> Unit = { Text("PIN") }

private val PinSetupConfirmLabel: @Composable () -> Unit = { Text("Confirm PIN") }

/**
 * The RowScope receiver lets this fill a Material3 button's content slot.
 */
private val PinSetupSkipLabel: @Composable RowScope.() -> Unit = { Text("Skip for now") }

object LockScreenComposables {
  internal val lockPinLabel = LockPinLabel
  internal val setupPinLabel = PinSetupPinLabel
  internal val confirmPinLabel = PinSetupConfirmLabel
  internal val skipLabel = PinSetupSkipLabel
}
