package net.obralio.commander.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val __LockScreenKt_lambda1: @Composable () -> Unit = { Text("PIN") }

/**
 * This has the same text as lambda1 but is a separate instance, so changing one leaves the other
 * as it is.
 */
private val __LockScreenKt_lambda2: @Composable () -> Unit = { Text("PIN") }

private val __LockScreenKt_lambda3: @Composable () -> Unit = { Text("Confirm PIN") }

/**
 * The RowScope receiver lets this fill a Material3 button's content slot.
 */
private val __LockScreenKt_lambda4: @Composable RowScope.() -> Unit = { Text("Skip for now") }

object LockScreenComposables {
  internal val lambda_1 = __LockScreenKt_lambda1
  internal val lambda_2 = __LockScreenKt_lambda2
  internal val lambda_3 = __LockScreenKt_lambda3
  internal val lambda_4 = __LockScreenKt_lambda4
}
